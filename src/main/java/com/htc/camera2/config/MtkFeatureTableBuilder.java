package com.htc.camera2.config;

/**
 * Same shape as HighEndFeatureTableBuilder. HIAURML, HIMAACE and HIMAR derive from it.
 */
public abstract class MtkFeatureTableBuilder extends FeatureTableBuilder
{
    /**
     * Initialize a new FeatureTableBuilder instance.
     * @param parentProjectId Parent project ID (0 if no parent).
     * @param projectIds Project ID(s) that will be used to distinguish which FeatureTable can be used.
     */
    protected MtkFeatureTableBuilder(int parentProjectId, int ... projectIds)
    {
        super(parentProjectId, projectIds);
    }


    /**
     * Returns parentTable as is. Each subclass wraps it in its own FeatureTable before applying
     * overrides.
     */
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        return parentTable;
    }
}
