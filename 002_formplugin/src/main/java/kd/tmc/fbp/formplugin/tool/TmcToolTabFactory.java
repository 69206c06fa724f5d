/*
 * Maps tab keys to suppliers of tab tools; both registered tabs map to the execute tool.
 */
package kd.tmc.fbp.formplugin.tool;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 按实用工具的页签标识创建对应的工具
 */
public class TmcToolTabFactory {

    private static final Map<String, Supplier<ITmcToolExecute>> TOOLS = new HashMap<>(8);

    static {
        // 执行工具已有的页签
        TOOLS.put("runtimetab", TmcExecuteTool::new);
        TOOLS.put("tabbank", TmcExecuteTool::new);
    }

    /**
     * 页签对应的工具，未知页签为 null
     */
    public ITmcToolExecute getTmcToolImpl(String currentTabKey) {
        Supplier<ITmcToolExecute> tool = TOOLS.get(currentTabKey);
        // Each call builds a new tool through its supplier, so no tool state carries over between
        // calls.
        return tool == null ? null : tool.get();
    }
}
