/*
 * Saves a stream as a temporary file through TempFileServiceHelper and returns a four-entry map
 * holding the file name, its download url, the formId and the pageId.
 */
package kd.tmc.fbp.common.helper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.TempFileServiceHelper;

/**
 * 附件：把流存为可下载的临时文件
 */
public class TmcAttachmentHelper {

    /**
     * 存为临时文件 fileId/fileName，返回 name、url（供下载）及所属表单 formId、页面 pageId
     */
    public static Map<String, Object> newModelTempFile(String fileName, String formId, InputStream in, String fileId, String pageId) {
        Map<String, Object> info = new HashMap<>(4);
        info.put("name", fileName);
        info.put("url", TempFileServiceHelper.saveAsUrl(fileId, fileName, in));
        info.put("formId", formId);
        info.put("pageId", pageId);
        return info;
    }
}
