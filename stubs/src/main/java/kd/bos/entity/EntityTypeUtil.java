/*
 * Stands in for the host platform's entity type helper: an entity's tables (main table and
 * entries) and its fields for analysis, in registry order.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.qing.AnalysisField;

public class EntityTypeUtil {

    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    public static List<EntryEntityDto> getEntryEntities(MainEntityType entityType) {
        return new ArrayList<>(entityType.getEntries());
    }

    /** Every field; isAnalysis() tells which are marked for analysis. */
    public List<AnalysisField> getAnalysisField(MainEntityType entityType) {
        return new ArrayList<>(entityType.getFields());
    }
}
