package com.htc.camera2.config;

/**
 * Base for builders that layer per-project overrides onto a parent table.
 */
public abstract class HighEndFeatureTableBuilder extends FeatureTableBuilder
{
    /**
     * Initialize a new FeatureTableBuilder instance.
     * @param parentProjectId Parent project ID (0 if no parent).
     * @param projectIds Project ID(s) that will be used to distinguish which FeatureTable can be used.
     */
    protected HighEndFeatureTableBuilder(int parentProjectId, int ... projectIds)
    {
        super(parentProjectId, projectIds);
    }


    /**
     * Adds nothing and returns parentTable unchanged. Subclasses wrapping this result therefore
     * start from the parent's settings.
     */
    @Override
    public FeatureTable create(FeatureTable parentTable, int projectId, int skuId)
    {
        return parentTable;
    }
}
