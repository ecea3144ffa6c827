/*
 * Keeps temporary files in Redis, each under a generated id whose key holds the raw bytes, plus a
 * companion key of id + ".filename" holding the original name; both are written with the same
 * expiry. The save methods read the whole input into memory, write both keys and return either a
 * URL from makeUrl or a map of configKey and id. The URL-based read, exists and remove methods
 * first turn the URL back into configKey and id with parseUrl and decodeConfigKey. Every Redis
 * call borrows a connection from TempFileJedisUtil and returns it in a finally block, flagged as
 * broken when any exception occurred. compress zips several stored files into a local temporary
 * file, then stores that zip as a new entry and deletes the local file; RedisTempFileOutput
 * buffers written bytes in memory until its saveAsUrl stores them.
 */
package kd.bos.cache.tempfile;

import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileCacheType;
import kd.bos.cache.TempFileOutput;
import kd.bos.cache.redis.CacheLimiter;
import kd.bos.cache.redis.CacheValueLimiter;
import kd.bos.cache.tempfile.extesion.TempFileCacheExtHandlerFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.util.FileUtils;
import kd.bos.util.SystemProperties;

import org.apache.tools.zip.ZipOutputStream;

import redis.clients.jedis.util.SafeEncoder;

/**
 * 暂时文件缓存实现，使用Redis保存文件。该类实现了{@link TempFileCache}和{@link TempFileCacheDownloadable}接口，可以实现上传下载两种操作。
 */
public class RedisTempFileCache extends BaseTempFileCache implements TempFileCache, TempFileCacheDownloadable {

    /**
     * Appended to an id to form the key that stores the original filename, so id "abc" keeps its
     * name under "abc.filename".
     */
    private static final String SUFFIX_FILENAME = ".filename";
    /**
     * Prefix for the URL in exception messages, so a failure reports which URL it was handling.
     */
    private static final String PREFIX_URL = "url: ";
    /**
     * Computed once when the class loads: with java.io.tmpdir set to "/tmp" this gives
     * "/tmp/ierpupload", and compress builds its zip files there.
     */
    private static String zipTempDir = SystemProperties.get("java.io.tmpdir") + "/ierpupload";

    private final Log logger = LogFactory.getLog(RedisTempFileCache.class);

    @Override
    public String saveAsUrl(String filename, InputStream in, int timeout) {
        // checkTimeout and checkFile are inherited from BaseTempFileCache; the stream they return
        // is the one read below.
        timeout = checkTimeout(timeout);
        in = checkFile(in, filename);

        byte[] bytes;
        try {
            // The whole stream is loaded into memory because the Redis value is written as one
            // byte array.
            bytes = ByteStreams.toByteArray(in);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
        // The id is only created after the limit checks inside saveAsId pass, so no id is produced
        // for a refused save.
        String id = saveAsId(filename, bytes, jedisInfo, timeout);
        // The configKey of the connection that was used is put into the URL, so later reads can
        // parse it back out with parseUrl.
        return makeUrl(jedisInfo.configKey, id);
    }

    @Override
    public String saveAsUrl(String filename, byte[] bytes, int timeout) {
        InputStream in;
        try {
            in = ByteSource.wrap(bytes).openBufferedStream();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
        return saveAsUrl(filename, in, timeout);
    }

    @Override
    public Map<String, String> save(String filename, InputStream in, int timeout) {
        try {
            // Reads the stream fully and goes through the byte-array overload, so both overloads
            // share the same limits and key layout.
            return save(filename, ByteStreams.toByteArray(in), timeout);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
    }

    @Override
    public Map<String, String> save(String filename, byte[] bytes, int timeout) {
        timeout = checkTimeout(timeout);
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
        String id = saveAsId(filename, bytes, jedisInfo, timeout);
        // The two entries here, "configKey" and "id", are the same keys that download(Map) reads
        // back.
        Map<String, String> items = new HashMap<>();
        items.put("configKey", jedisInfo.configKey);
        items.put("id", id);
        return items;
    }

    /**
     * Writes the content key and then the filename key, both with the expiry that toExpireTime
     * derives from timeout, and returns the new id.
     */
    private String saveAsId(String filename, byte[] bytes, TempFileJedisUtil.JedisInfo jedisInfo, int timeout) {
        timeout = toExpireTime(timeout);
        JedisClient jedis = jedisInfo.jedis;
        boolean isBroken = false;
        String id = null;
        try {
            // Count and total-size limits are checked before any id is created or anything is
            // written, inside the try so that a refusal still releases the connection.
            CacheLimiter.checkCount();
            CacheLimiter.checkCountTotalSize(bytes);
            id = createId();
            // The extension handler is told the filename and the new id before anything is written
            // under that id.
            TempFileCacheExtHandlerFactory.createHandler().beforeSave(filename, id);
            byte[] key = SafeEncoder.encode(id);
            // The per-value check runs on the encoded key and the content bytes just before the
            // setex that stores them.
            new CacheValueLimiter(null).checkByteValue(key, bytes);
            jedis.setex(key, timeout, bytes);

            // The name is written after the content, so a failure between the two writes leaves a
            // content key with no name key.
            String fileNameKey = id + SUFFIX_FILENAME;
            jedis.setex(fileNameKey, timeout, filename);
        } catch (Exception e) {
            isBroken = true;
            // id is still null in this message when the failure happened before createId.
            throw new KDException(BosErrorCode.redisRead, "save key:" + id, e);
        } finally {
            TempFileJedisUtil.release(jedis, isBroken);
        }
        return id;
    }

    @Override
    public Content download(HttpServletRequest request) {
        String id = request.getParameter("id");
        String configKey = request.getParameter("configKey");
        configKey = decodeConfigKey(configKey);
        return get(configKey, id, true);
    }

    @Override
    public Content download(Map<String, String> params) {
        String id = params.get("id");
        String configKey = params.get("configKey");
        configKey = decodeConfigKey(configKey);
        return get(configKey, id, true);
    }

    @Override
    public Content get(String configKey, String id) {
        return get(configKey, id, false);
    }

    /**
     * configKey only appears in the error message here, because getJedis() is called without it.
     */
    public Content get(String configKey, String id, boolean isCheck) {
        id = getRealId(id, isCheck);
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
        JedisClient jedis = jedisInfo.jedis;
        boolean isBroken = false;
        try {
            CacheLimiter.checkCount();
            byte[] key = SafeEncoder.encode(id);
            byte[] values = jedis.get(key);
            // A missing or expired content key gives null rather than an exception, and callers
            // must handle that.
            if (values == null) {
                return null;
            }
            String fileNameKey = id + SUFFIX_FILENAME;
            // The name key expires on its own, so filename can be null even when the content is
            // still present.
            String filename = jedis.get(fileNameKey);
            // The length comes from the stored array, so a 1024-byte value gives a Content of
            // length 1024 backed by an in-memory stream.
            return new Content(values.length, ByteSource.wrap(values).openBufferedStream(), filename);
        } catch (Exception e) {
            isBroken = true;
            throw new KDException(BosErrorCode.redisRead, "get key:" + id + ", configKey:" + configKey, e);
        } finally {
            TempFileJedisUtil.release(jedis, isBroken);
        }
    }

    /**
     * Checks only the content key; the name key is not consulted.
     */
    private boolean exists(String configKey, String id) {
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
        JedisClient jedis = jedisInfo.jedis;
        boolean isBroken = false;
        try {
            CacheLimiter.checkCount();
            byte[] key = SafeEncoder.encode(id);
            return jedis.exists(key);
        } catch (Exception e) {
            isBroken = true;
            throw new KDException(BosErrorCode.redisRead, "exists get key:" + id + ",configKey:" + configKey, e);
        } finally {
            TempFileJedisUtil.release(jedis, isBroken);
        }
    }

    /**
     * Deletes the content key and then the name key; deleting a key that is already absent raises
     * no error, so removing an expired entry still succeeds.
     */
    public void delete(String configKey, String id) {

        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
        JedisClient jedis = jedisInfo.jedis;
        boolean isBroken = false;
        try {
            CacheLimiter.checkCount();
            byte[] key = SafeEncoder.encode(id);
            jedis.del(key);
            String fileNameKey = id + SUFFIX_FILENAME;
            jedis.del(fileNameKey);
        } catch (Exception e) {
            isBroken = true;
            throw new KDException(BosErrorCode.redisRead, "delete get key:" + id + ",configKey:" + configKey, e);
        } finally {
            TempFileJedisUtil.release(jedis, isBroken);
        }
    }

    @Override
    public InputStream getInputStream(String url) {
        try {
            Map<String, String> m = parseUrl(url);
            String id = m.get("id");
            String configKey = m.get("configKey");
            configKey = decodeConfigKey(configKey);
            return get(configKey, id).getInputStream();
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url, e);
        }
    }

    @Override
    public boolean exists(String url) {
        try {
            Map<String, String> m = parseUrl(url);
            String id = m.get("id");
            String configKey = m.get("configKey");
            configKey = decodeConfigKey(configKey);
            return exists(configKey, id);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url, e);
        }
    }

    @Override
    public String saveAsFullUrl(String filename, InputStream in, int timeout) {
        // Stores the file first; if there is no web request context, getUrlPrefix throws after the
        // data is already in Redis.
        String url = saveAsUrl(filename, in, timeout);
        return getUrlPrefix() + url;
    }

    @Override
    public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
        String url = saveAsUrl(filename, bytes, timeout);
        return getUrlPrefix() + url;
    }

    /**
     * Only works inside a web request, where RequestContext supplies the client context path that
     * is put in front of the relative URL.
     */
    private String getUrlPrefix() {
        RequestContext rc = RequestContext.get();
        if (rc == null || rc.getClientFullContextPath() == null) {
            throw new KDException(BosErrorCode.storageFileSaveFailed, "Can't saveAsFullUrl() in not web request, use saveAsUrl() instead.");
        }
        return rc.getClientFullContextPath();
    }

    @Override
    public void remove(String url) {
        try {
            Map<String, String> m = parseUrl(url);
            String id = m.get("id");
            String configKey = m.get("configKey");
            configKey = decodeConfigKey(configKey);
            delete(configKey, id);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.deleteFailed, PREFIX_URL + url, e);
        }
    }

    //删除压缩文件
    private String saveAndDelZipFile(String zipName, int timeout, String zipFileUrl) {
        // Called only after the zip has been fully written; reading, storing and deleting the
        // local file all happen here.
        String url;
        File zipFile = new File(FileUtils.checkFileUrl(zipFileUrl));
        try (InputStream zipIn = new FileInputStream(zipFile)) {
            url = this.saveAsUrl(zipName, zipIn, timeout);
        } catch (FileNotFoundException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.uploadFailed, "temp file " + zipFileUrl + "not found.");
        } finally {
            // The local zip is deleted whether or not the upload succeeded; a failed delete is
            // only logged, so the file can stay on disk.
            if (!zipFile.delete()) {
                logger.warn("删除文件失败!文件路径:" + zipFile.getAbsolutePath());
            }
        }
        return url;
    }

    //写入压缩文件到临时目录
    private void filesZipToTempdir(String[] urls, String zipFileUrl) {
        // Each URL's content is streamed into one zip entry, using the stored filename as the
        // entry name.
        File zipFile = new File(FileUtils.checkFileUrl(zipFileUrl));
        try (OutputStream out = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(out);) {
            zipFileUrl = FileUtils.checkFileUrl(zipFileUrl);
            for (String url : urls) {
                Map<String, String> m = parseUrl(url);
                String id = m.get("id");
                String configKey = m.get("configKey");
                // configKey is passed as parsed, without decodeConfigKey, and a missing entry
                // stops the whole zip with downloadFailed.
                Content c = get(configKey, id);
                if (c == null) {
                    throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url);
                }
                try (InputStream in = c.getInputStream();) {
                    doZip(in, zos, c.getFilename());
                }
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
    }

    /**
     * Zips the files behind urls and stores the zip under zipName, returning the URL of the new
     * entry; the source entries are left in place.
     */
    public String compress(String zipName, String[] urls, int timeout) {
        // Passing null makes getFileUrl generate a name, for example "/tmp/ierpupload/<new
        // id>.zip".
        String zipFileUrl = getFileUrl(null);
        zipFileUrl = FileUtils.checkFileUrl(zipFileUrl);
        try {
            filesZipToTempdir(urls, zipFileUrl);
        } catch (RuntimeException e) {
            // saveAndDelZipFile is not reached, so the partly written zip is deleted here.
            new File(zipFileUrl).delete();
            throw e;
        }
        // Runs only after the zip stream has been closed by the try-with-resources in
        // filesZipToTempdir, so the file is complete when it is read.
        return saveAndDelZipFile(zipName, timeout, zipFileUrl);
    }

    @Deprecated
    public String filesZip(String zipName,String[] urls,int timeout){
        return compress(zipName,urls,timeout);
    }

    @Override
    public TempFileOutput newOutput(String filename, int timeout) {
        // The checked timeout is stored in the output object and used when saveAsUrl finally
        // writes to Redis.
        timeout = checkTimeout(timeout);
        return new RedisTempFileOutput(filename, timeout);
    }
    /**
     * Makes sure the zip directory exists, then returns either a given file name or a new id with
     * ".zip" inside it.
     */
    private String getFileUrl(String fileName) {

        Path tempDir = Paths.get(zipTempDir);
        if (!tempDir.toFile().exists()) {
            try {
                Files.createDirectories(tempDir);
            } catch (Exception ex) {
                throw new KDException(ex, BosErrorCode.createDirectoryFailed, "can't create directory, path:'" + zipTempDir + "'");
            }
        }

        if (fileName != null) {
            return zipTempDir + "/" + fileName;
        }
        String id = this.createId();
        return zipTempDir + "/" + id + ".zip";
    }

    /**
     * An in-memory builder: write calls add to a byte buffer, and saveAsUrl stores the whole
     * buffer as a single Redis entry.
     */
    class RedisTempFileOutput implements TempFileOutput {
        private ByteArrayOutputStream out = new ByteArrayOutputStream();
        private String filename;
        private int timeout;
        /**
         * Running total across all writes, so the size check covers the whole output; writes of 3
         * and then 5 bytes are checked at 3 and then at 8.
         */
        private int bytelen = 0;

        public RedisTempFileOutput(String filename, int timeout) {
            this.filename = filename;
            this.timeout = timeout;
        }

        @Deprecated
        public String flush() {
            return saveAsUrl();
        }

        /**
         * The size check runs before the bytes are appended, so a write that would go over the
         * limit is refused and not buffered.
         */
        public void write(byte[] bytes) {
            try {
                bytelen += bytes.length;
                checkMaxsize(filename, bytelen);
                out.write(bytes);
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.uploadFailed);
            } finally {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so later writes and
                    // toByteArray still see every buffered byte.
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }

            }
        }

        @Deprecated
        public void write(byte[] bytes, int offset, int len) {
            try {
                // len alone is added to the total, regardless of offset.
                bytelen += len;
                checkMaxsize(filename, bytelen);
                out.write(bytes, offset, len);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }

            }

        }

        /**
         * Stores the buffered bytes and the filename under a new id and returns the URL for it.
         */
        public String saveAsUrl() {
            try {
                TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
                JedisClient jedis = jedisInfo.jedis;
                String id = null;
                boolean isBroken = false;
                try {
                    byte[] key;
                    long claimed;
                    // 重复生成id，直到写入未被占用的key
                    do {
                        id = createId();
                        TempFileCacheExtHandlerFactory.createHandler().beforeSave(filename, id);
                        key = SafeEncoder.encode(id);
                        // setnx writes only when the key is absent and returns 0 if it already
                        // exists, so a colliding id makes the loop try a new one instead of
                        // overwriting.
                        claimed = jedisInfo.jedis.setnx(key, out.toByteArray());
                    } while (claimed == 0L);
                    // setnx sets no expiry, so the timeout is applied in a separate call after the
                    // key has been claimed.
                    jedisInfo.jedis.expire(key, timeout);
                    String fileNameKey = id + SUFFIX_FILENAME;
                    jedisInfo.jedis.setex(fileNameKey, timeout, filename);
                } catch (Exception e) {
                    isBroken = true;
                    throw new KDException(BosErrorCode.redisRead, "saveAsUrl key:" + id, e);
                } finally {
                    TempFileJedisUtil.release(jedis, isBroken);
                }
                // Returned after the connection is released; makeUrl builds the same URL form as
                // the outer saveAsUrl.
                return makeUrl(jedisInfo.configKey, id);
            } finally {
                try {
                    // Runs whether the save succeeded or failed.
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    @Override
    public String type() {
        return TempFileCacheType.REDIS.getName();
    }
}
