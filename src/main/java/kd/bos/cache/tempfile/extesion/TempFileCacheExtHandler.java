/*
 * Single-method callback that receives the file name and the generated id before a save.
 */
package kd.bos.cache.tempfile.extesion;

/**
 * 临时文件缓存的扩展：保存前得到文件名和id，可抛出异常中止保存
 */
public interface TempFileCacheExtHandler {

	void beforeSave(String filename, String id);
}
