// Stand-in for the host platform's API: a tip shown at a field.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel {
        Error
    }

    private String fieldKey;
    private FieldTipsLevel level;
    private boolean success;
    private String tip;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    @Override
    public String toString() {
        return fieldKey + ": " + tip;
    }
}
