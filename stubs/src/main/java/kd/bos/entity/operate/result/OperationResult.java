// Stand-in for the host platform's API: the result of an operation (validator messages by bill).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final Map<Object, List<String>> errors = new LinkedHashMap<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    // Error messages by bill pk.
    public Map<Object, List<String>> getErrors() {
        return errors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public String toString() {
        return "success=" + success + (message == null ? "" : ", message=" + message) + (errors.isEmpty() ? "" : ", errors=" + errors)
                + ", successPkIds=" + successPkIds;
    }
}
