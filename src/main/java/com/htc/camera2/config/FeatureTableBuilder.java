package com.htc.camera2.config;

import com.htc.camera2.LOG;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class of builder for defining feature table.
 */
abstract public class FeatureTableBuilder
{
	// Private Static Fields
	private static final Map<Integer, FeatureTableBuilder> m_AllBuilders = new HashMap<Integer, FeatureTableBuilder>();
	
	
	// Private Fields
	private final int m_ParentProjectId;
	/**
	 * Projects accepted by create(); each one is also a key in the registry.
	 */
	private final int[] m_ProjectIds;
	
	
	// Protected Constructor
	/**
	 * Initialize FeatureTableBuilder instance.
	 * @param parentProjectId Project ID of parent FeatureTableBuilder.
	 * @param projectIds All valid project ID.
	 */
	protected FeatureTableBuilder(int parentProjectId, int... projectIds)
	{
		m_ParentProjectId = parentProjectId;
		m_ProjectIds = projectIds;
	}
	
	
	// Private Static Initializer
	static
	{
		// Runs once when the class loads. A project ID of 0 or an ID claimed twice throws here,
		// which fails class initialization and leaves findBuilder() unusable.
		addBuilder(new A13FeatureTableBuilder());
		addBuilder(new A16FeatureTableBuilder());
		addBuilder(new A16WLFeatureTableBuilder());
		addBuilder(new A16DWGxFeatureTableBuilder());
		addBuilder(new A32EFeatureTableBuilder());
		addBuilder(new A32ULFeatureTableBuilder());
		addBuilder(new A50MLFeatureTableBuilder());
		addBuilder(new A50xMLFeatureTableBuilder());
		addBuilder(new A51FeatureTableBuilder());
		addBuilder(new A52FeatureTableBuilder());
		addBuilder(new A55MLFeatureTableBuilder());
		addBuilder(new A56FeatureTableBuilder());
		addBuilder(new A56DJPROFeatureTableBuilder());
		addBuilder(new A56DJFeatureTableBuilder());
		addBuilder(new A5xMLFeatureTableBuilder());
		addBuilder(new ACADIAFeatureTableBuilder());
		addBuilder(new AlpineFeatureTableBuilder());
		addBuilder(new B2FeatureTableBuilder());
		addBuilder(new B3FeatureTableBuilder());
		addBuilder(new DesireSenseFeatureTableBuilder());
		addBuilder(new E36FeatureTableBuilder());
		addBuilder(new E56FeatureTableBuilder());
		addBuilder(new EyeFeatureTableBuilder());
        addBuilder(new HIAAEROFeatureTableBuilder());
        addBuilder(new HIMARFeatureTableBuilder());
        addBuilder(new HIAURMLFeatureTableBuilder());
        addBuilder(new HIAUR2MLFeatureTableBuilder());
        addBuilder(new HIAUMLFeatureTableBuilder());
        addBuilder(new HIMAACEFeatureTableBuilder());
        addBuilder(new HIMAFeatureTableBuilder());
        addBuilder(new HIURAFeatureTableBuilder());
        addBuilder(new HarmonyFeatureTableBuilder());
		addBuilder(new LumusFeatureTableBuilder());
		addBuilder(new M7FeatureTableBuilder());
		addBuilder(new M8FeatureTableBuilder());
		addBuilder(new M8ACEFeatureTableBuilder());
		addBuilder(new M8EyeFeatureTableBuilder());
		addBuilder(new M8QLFeatureTableBuilder());
		addBuilder(new PERFUMEFeatureTableBuilder());
		addBuilder(new PERFUMEKDDIFeatureTableBuilder());
		addBuilder(new O2FeatureTableBuilder());
		addBuilder(new OCEANNOTEFeatureTableBuilder());
		addBuilder(new OceanFeatureTableBuilder());
		addBuilder(new OceanJPNFeatureTableBuilder());
		addBuilder(new OceanLiteFeatureTableBuilder());
		addBuilder(new OceanLiteJPNFeatureTableBuilder());
		addBuilder(new OceanMFeatureTableBuilder());
		addBuilder(new UniverseFeatureTableBuilder());
	}
	
	
	// Private Static Methods
	private static void addBuilder(FeatureTableBuilder builder)
	{
		int[] projectIds = builder.m_ProjectIds;
		for(int i = projectIds.length-1 ; i >= 0 ; --i)
		{
			// 0 is the unknown project ID
			if(projectIds[i] == 0)
				throw new IllegalArgumentException("Cannot use UNKNOWN project ID");
			// put() returns the earlier builder when the key is already taken, which is how a
			// duplicate is detected.
			if(m_AllBuilders.put(projectIds[i], builder) != null)
				throw new IllegalArgumentException("Duplicate builder for project " + projectIds[i]);
		}
	}
	
	
	// Public Methods
	/**
	 * Create feature table.
	 * @param projectId Identifier of target project.
	 * @param skuId Identifier of target SKU.
	 * @return Created feature table.
	 */
	public final FeatureTable create(int projectId, int skuId)
	{
		// check project ID
		boolean isValidProj = false;
		// Rejects any ID this builder did not list, even if another builder handles it.
		for(int i = m_ProjectIds.length-1 ; i >= 0 ; --i)
		{
			if(m_ProjectIds[i] == projectId)
			{
				isValidProj = true;
				break;
			}
		}
		if(!isValidProj)
			throw new IllegalArgumentException("Invalid project : " + projectId);
		
		// create parent feature table
		FeatureTable parentTable = null;
		// Parent ID 0 is never registered, so it yields no parent. The parent chain is built
		// recursively, one table per level. A builder naming itself or a descendant as parent
		// would recurse without end.
		FeatureTableBuilder parentBuilder = FeatureTableBuilder.findBuilder(m_ParentProjectId);
		if (parentBuilder!=null)
			LOG.V("FeatureTableBuilder", "create() - Use parent table builder for project ", m_ParentProjectId);
		if(parentBuilder != null)
			parentTable = parentBuilder.create(m_ParentProjectId, skuId);
		
		// create feature table
		FeatureTable table = create(parentTable, projectId, skuId);
		
		// complete table
		if(table == parentTable)
		{
			// The subclass returned its parent unchanged (or null when there is no parent). Wrap
			// it so the result still carries this project and SKU and cannot be modified.
			table = new FeatureTable(parentTable, projectId, skuId);
			table.complete();
		}
		return table;
	}
	
	
	/**
	 * Create feature table.
	 * @param parent Parent table.
	 * @param projectId Identifier of target project.
	 * @param skuId Identifier of target SKU.
	 * @return Created feature table.
	 */
	abstract public FeatureTable create(FeatureTable parent, int projectId, int skuId);
	
	
	
	/**
	 * Find table builder by project ID.
	 * @param projectId Project ID.
	 * @return Corresponding table builder. Returns null if failed.
	 */
	public static FeatureTableBuilder findBuilder(int projectId)
	{
		// Returns null for 0 and for any unregistered ID.
		return m_AllBuilders.get(projectId);
	}
}
