// Stand-in for the host platform's API: what a property tree holds.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

public class PropTreeBuildOption {

    String currentEntity;
    boolean includeChildEntity;
    boolean onlyPhysicsField;
    boolean includeEntryEntityAsKeyPrefix;
    boolean includeBDPropPK;
    boolean includeBDRefProp;
    boolean includePKField;
    final List<Class<?>> matchedClassTypes = new ArrayList<>();

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public void addMatchedClassTypes(Class<?> cls) {
        matchedClassTypes.add(cls);
    }
}
