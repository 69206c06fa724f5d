package kd.tmc.fbp.common.helper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * 附件：把流存为可下载的临时文件
 */
public class TmcAttachmentHelper {

    /**
     * 存到 dir（为空时取系统临时目录）下的 fileId/fileName，返回 name、url（供下载）、size
     */
    public static Map<String, Object> newModelTempFile(String fileName, String formId, InputStream in, String fileId, String dir) {
        Path base = dir == null || dir.isEmpty() ? Paths.get(System.getProperty("java.io.tmpdir")) : Paths.get(dir);
        try {
            Path file = Files.createDirectories(base.resolve(fileId)).resolve(fileName);
            long size = Files.copy(in, file);
            Map<String, Object> info = new HashMap<>(4);
            info.put("name", fileName);
            info.put("url", file.toUri().toString());
            info.put("size", size);
            info.put("formId", formId);
            return info;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
