/*
 * Stores temporary files in Redis as one hash per file. The content is split into chunks, each
 * kept as a hash field, and further fields hold the file name, the comma-joined list of chunk
 * fields and the stored byte total. Every save path (URL, id map, full URL, the in-memory output)
 * ends in saveAsId, which writes through a pooled client from TempFileJedisUtil and releases it in
 * a finally block, flagging it broken on failure. Reads fetch the metadata fields and hand the
 * ordered chunk-field queue to MyInputStream. download, exists, remove and getInputStream first
 * resolve request parameters or a URL to an id and configKey. compress fetches several cached
 * files into a zip in the temp directory, saves that zip as a new entry and deletes the local
 * file.
 */
package kd.bos.cache.tempfile;

import com.google.common.io.ByteSource;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.servlet.http.HttpServletRequest;

import kd.bos.api.Probe;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileCacheType;
import kd.bos.cache.TempFileOutput;
import kd.bos.cache.redis.CacheLimiter;
import kd.bos.cache.tempfile.extesion.TempFileCacheExtHandlerFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.util.FileUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.zip.ZipOutputStream;

import redis.clients.jedis.util.SafeEncoder;

public class SplitRedisTempFileCache extends BaseTempFileCache implements TempFileCache, TempFileCacheDownloadable {

    /**
     * Put before the URL in the exception messages of the URL-based download, exists and remove
     * methods.
     */
    private static final String PREFIX_URL = "url: ";

    /**
     * Working directory for zip files built by compress; getFileUrl creates it when it is missing.
     */
    private static final String zipTempDir = System.getProperty("java.io.tmpdir") + "/ierpupload";
    private static final Log logger = LogFactory.getLog(SplitRedisTempFileCache.class);
    // redis文件缓存分块大小，单位m
    private static final String TEMPFILE_REDIS_SPLITE_SIZE = "redis.tempfile.splite.size";

    /**
     * Hash field names shared by saveAsId and get; renaming any of them leaves entries written
     * under the old name unreadable by get.
     */
    private static final String FILENAME = "fileName";
    private static final String SPLITDATAKEYS = "splitDataKeys";
    private static final String TOTALSIZE = "toalSize";
    /**
     * Chunk fields are this prefix plus a zero-based chunk index, e.g. splitData_0, splitData_1.
     */
    private static final String SPLITDATAKEY_PREFIX= "splitData_";

    @Override
    public String saveAsUrl(String filename, InputStream in, int timeout) {
        // in is reassigned because checkFile returns the stream the rest of the save must read.
        timeout = checkTimeout(timeout);
        in = checkFile(in, filename);
        // The same JedisInfo supplies the client for writing and the configKey placed in the URL.
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
        final String id = saveAsId(jedisInfo, filename, in, timeout);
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

    private String saveAsId(TempFileJedisUtil.JedisInfo jedisInfo, String filename, InputStream in, int timeout) {
        timeout = toExpireTime(timeout);
        JedisClient jedis = jedisInfo.jedis;
        boolean isBroken = false;
        String id = createId();
        TempFileCacheExtHandlerFactory.createHandler().beforeSave(filename, id);
        byte[] key = SafeEncoder.encode(id);
        try {
            // available() serves only as a size estimate for the max-size check; length is then
            // reset to 0 and reused to count the bytes actually stored.
            int length = in.available();
            checkMaxsize(filename, length);
            length = 0;

            List<String> splitDataKeys = new ArrayList<>(10);
            // 保存数据分块key的列表，用于拼接成一个inputstream
            int spliteSize = Integer.parseInt(System.getProperty(TEMPFILE_REDIS_SPLITE_SIZE, "10")) * 1024 * 1024;
            byte[] buffer = new byte[spliteSize];
            int len = -1;
            int splitTime = 0;

            CacheLimiter.checkCount();
            Probe.touch("redis");
            // The placeholder field creates the hash so that expire has a key to act on; expire
            // returns 1 only for an existing key, so any other result aborts the save.
            jedisInfo.jedis.hsetnx(id, "mapKey-placeholder", "");
            if (jedisInfo.jedis.expire(key, timeout) != 1) {
                throw new KDException(BosErrorCode.redisWrite, "redis set timeout error! id=" + id);
            }
            // read can return fewer bytes than the buffer holds before the stream ends, so chunk
            // sizes can vary; each successful read becomes exactly one field.
            while ((len = in.read(buffer)) != -1) {
                String mapKeyStr = SPLITDATAKEY_PREFIX + splitTime;
                byte[] mapKey = SafeEncoder.encode(mapKeyStr);
                while (true) {
                    CacheLimiter.checkCount();
                    long hsetResult = -1L;
                    Probe.touch("redis");
                    // A full buffer is stored as is; a partial read is copied to an exact-length
                    // array so stale bytes from the previous read are not stored.
                    if (len == spliteSize) {
                        CacheLimiter.checkCountTotalSize(buffer);
                        hsetResult = jedisInfo.jedis.hsetnx(key, mapKey, buffer);
                    } else {
                        byte[] bytes = new byte[len];
                        System.arraycopy(buffer, 0, bytes, 0, len);
                        CacheLimiter.checkCountTotalSize(bytes);
                        hsetResult = jedisInfo.jedis.hsetnx(key, mapKey, bytes);
                    }


                    // hsetnx returns 0 when the field already exists; a fresh id is then generated
                    // and the same chunk is retried under it, and the inner loop ends only after a
                    // successful write.
                    if (hsetResult != 0){
                        length += len;
                        splitTime ++;
                        splitDataKeys.add(mapKeyStr);
                        break;
                    }
                    id = createId();
                    key = SafeEncoder.encode(id);
                }
            }

            // Three chunks give "splitData_0,splitData_1,splitData_2"; get splits this string back
            // into the read order.
            StringBuilder splitDataKeysStr = new StringBuilder();
            for (int i = 0; i < splitDataKeys.size(); i++) {
                String mk = splitDataKeys.get(i);
                if (i != 0){
                    splitDataKeysStr.append(',');
                }
                splitDataKeysStr.append(mk);
            }
            // 保存文件原始文件名称
            CacheLimiter.checkCount();
            Probe.touch("redis");
            // Metadata is written after all chunks, and get treats a missing file name as no
            // entry, so a hash still being filled reads as null.
            jedisInfo.jedis.hsetnx(id, FILENAME, filename);
            // 保存文件分块的key名称
            CacheLimiter.checkCount();
            Probe.touch("redis");
            jedisInfo.jedis.hsetnx(id, SPLITDATAKEYS, splitDataKeysStr.toString());
            // 保存文件总大小
            CacheLimiter.checkCount();
            Probe.touch("redis");
            // length sums the stored chunk lengths: a 25 MB stream read in full buffers gives
            // 10485760 + 10485760 + 5242880 = 26214400.
            jedisInfo.jedis.hsetnx(id, TOTALSIZE, String.valueOf(length));
            return id;
        } catch (Exception e) {
            // Any failure, including the limiter and max-size checks, deletes the whole hash under
            // the current id and is rethrown as redisWrite.
            isBroken = true;
            Probe.touch("redis");
            jedisInfo.jedis.del(id);
            throw new KDException(BosErrorCode.redisWrite, "save key:" + id, e);
        } finally {
            // The caller's stream is closed on every path, so it cannot be reused after a save.
            TempFileJedisUtil.release(jedis, isBroken);
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    @Override
    public Map<String, String> save(String filename, InputStream in, int timeout) {
        timeout = checkTimeout(timeout);
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
        // The map carries the configKey and the id rather than a URL.
        final HashMap<String, String> items = new HashMap<>();
        items.put("configKey", jedisInfo.configKey);
        items.put("id", saveAsId(jedisInfo, filename, in, timeout));
        return items;
    }

    @Override
    public Map<String, String> save(String filename, byte[] bytes, int timeout) {
        InputStream in = null;
        try {
            in = ByteSource.wrap(bytes).openBufferedStream();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
        return save(filename, in, timeout);
    }

    @Override
    public TempFileCacheDownloadable.Content download(HttpServletRequest request) {
        // The configKey parameter arrives encoded and is decoded before the lookup; the download
        // paths pass true as isCheck.
        String id = request.getParameter("id");
        String configKey = request.getParameter("configKey");
        configKey = decodeConfigKey(configKey);
        return get(configKey, id, true);
    }

    @Override
    public TempFileCacheDownloadable.Content download(Map<String, String> params) {
        String id = params.get("id");
        String configKey = params.get("configKey");
        configKey = decodeConfigKey(configKey);
        return get(configKey, id, true);
    }

    @Override
    public TempFileCacheDownloadable.Content get(String configKey, String id) {
        // Lookups from code, rather than from a download, pass false as isCheck.
        return get(configKey, id, false);
    }

    private TempFileCacheDownloadable.Content get(String configKey, String id, boolean isCheck) {
        // isCheck only controls how getRealId resolves the id; the rest of the read is the same.
        id = getRealId(id, isCheck);
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
        JedisClient jedis = jedisInfo.jedis;
        boolean isBroken = false;
        String fileName = null;
        try {
            CacheLimiter.checkCount();
            Probe.touch("redis");
            // 获取文件名称
            fileName = jedis.hget(id, FILENAME);
            // A missing entry yields null rather than an exception, which filesZipToTempdir checks
            // for.
            if (fileName == null) return null;
            Probe.touch("redis");
            String splitDataKeys = jedis.hget(id, SPLITDATAKEYS);
            // If the size field is absent, parseInt throws and the error is rethrown as redisRead.
            int dataCount = Integer.parseInt(jedis.hget(id, TOTALSIZE));

            Queue<String> redisKeyQueue = new LinkedList<>();
            for (String dataId : splitDataKeys.split(",")) {
                // An empty stream stores an empty key list, split returns one empty string, and
                // this filter leaves the queue empty.
                if (StringUtils.isNotEmpty(dataId)){
                    redisKeyQueue.offer(dataId);
                }
            }


            // The stream receives the id, the chunk fields in stored order and the total; the
            // content length is taken from its available().
            InputStream in = new MyInputStream(id, redisKeyQueue, dataCount);
            return new TempFileCacheDownloadable.Content(in.available(), in, fileName);
        } catch (Exception e) {
            isBroken = true;
            throw new KDException(BosErrorCode.redisRead, "get key:" + id + ", configKey:" + configKey, e);
        } finally {
            // The client is released here, before the caller reads the returned stream.
            TempFileJedisUtil.release(jedis, isBroken);
        }
    }

    /**
     * Only the id is used for the lookup; configKey appears only in the error message.
     */
    private boolean exists(String configKey, String id) {
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
        JedisClient jedis = jedisInfo.jedis;
        boolean isBroken = false;
        try {
            CacheLimiter.checkCount();
            Probe.touch("redis");
            return jedis.exists(id);
        } catch (Exception e) {
            isBroken = true;
            throw new KDException(BosErrorCode.redisRead, "exists get key:" + id + ",configKey:" + configKey, e);
        } finally {
            TempFileJedisUtil.release(jedis, isBroken);
        }
    }

    public void delete(String configKey, String id) {
        TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
        JedisClient jedis = jedisInfo.jedis;
        boolean isBroken = false;
        try {
            CacheLimiter.checkCount();
            Probe.touch("redis");
            // Deleting the key removes the chunks and the metadata together, since all of them are
            // fields of one hash.
            jedis.del(id);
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
            // When the entry is missing, get returns null and the call on it throws, which is
            // rethrown here as downloadFailed.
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
        String url = saveAsUrl(filename, in, timeout);
        // The prefix comes from getUrlPrefix, which needs a web request context with a client
        // context path.
        return getUrlPrefix() + url;
    }

    @Override
    public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
        String url = saveAsUrl(filename, bytes, timeout);
        return getUrlPrefix() + url;
    }

    private String getUrlPrefix() {
        RequestContext rc = RequestContext.get();
        if (rc != null && rc.getClientFullContextPath() != null) {
            return rc.getClientFullContextPath();
        }
        throw new KDException(BosErrorCode.storageFileSaveFailed,
                "Can't saveAsFullUrl() in not web request, use saveAsUrl() instead.");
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

    private String saveAndDelZipFile(String zipName, int timeout, String zipFileUrl) {
        // The path is validated by FileUtils.checkFileUrl before the file is opened.
        final File zipFile = new File(FileUtils.checkFileUrl(zipFileUrl));
        try (InputStream zipIn = new FileInputStream(zipFile)) {
            return saveAsUrl(zipName, zipIn, timeout);
        } catch (FileNotFoundException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.uploadFailed, "temp file " + zipFileUrl + "not found.");
        } finally {
            // The local zip is deleted whether or not the upload succeeded; a failed delete is
            // only logged.
            if (!zipFile.delete()) {
                logger.warn("删除文件失败!文件路径:" + zipFile.getAbsolutePath());
            }
        }
    }

    /**
     * 压缩InputSteam到temp文件
     *
     * @param urls       :所要压缩的文件urls
     * @param zipFileUrl
     */
    private void filesZipToTempdir(String[] urls, String zipFileUrl) {
        // Creating the FileOutputStream creates or truncates the target file before any entry is
        // written.
        File zipFile = new File(FileUtils.checkFileUrl(zipFileUrl));
        try (OutputStream out = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(out);
        ) {
            zipFileUrl = FileUtils.checkFileUrl(zipFileUrl);
            for (String url : urls) {
                Map<String, String> m = parseUrl(url);
                final String urlId = m.get("id");
                final String urlConfigKey = m.get("configKey");
                // Entries are read through the non-checking get, and the configKey from the URL is
                // passed as is.
                final Content content = get(urlConfigKey, urlId);
                // One missing entry aborts the whole zip; compress then deletes the partly written
                // file.
                if (content == null) {
                    throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url);
                }
                // Each entry's stream is closed after it is added, so only one cached file is open
                // at a time.
                try (InputStream in = content.getInputStream();) {
                    //从zos中取到zip文件的OutputStream，通过此流向文件中写压缩数据
                    doZip(in, zos, content.getFilename());
                }
            }
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
    }

    public String compress(String zipName, String[] urls, int timeout) {
        // A null name makes getFileUrl return a fresh id plus ".zip" inside the temp directory.
        String zipFileUrl = getFileUrl(null);
        zipFileUrl = FileUtils.checkFileUrl(zipFileUrl);
        try {
            filesZipToTempdir(urls, zipFileUrl);
        } catch (RuntimeException e) {
            // saveAndDelZipFile is not reached, so the partly written zip is deleted here.
            new File(zipFileUrl).delete();
            throw e;
        }
        // This runs only after the zip has been fully written and its streams closed.
        return saveAndDelZipFile(zipName, timeout, zipFileUrl);
    }

    @Deprecated
    public String filesZip(String zipName, String[] urls, int timeout) {
        return compress(zipName, urls, timeout);
    }

    @Override
    public TempFileOutput newOutput(String filename, int timeout) {
        timeout = checkTimeout(timeout);
        // Nothing reaches Redis until saveAsUrl is called on the returned object; writes are
        // buffered in memory.
        return new RedisTempFileOutput(filename, timeout);
    }

    /**
     * OutputStream
     *
     */
    class RedisTempFileOutput implements TempFileOutput {
        private ByteArrayOutputStream out = new ByteArrayOutputStream();
        private String filename;
        private int timeout;
        /**
         * bytelen is the running total of bytes written; it is checked before each append, so
         * exceeding the limit fails before the data is buffered.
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

        public void write(byte[] bytes) {
            try {
                bytelen += bytes.length;
                checkMaxsize(filename, bytelen);
                out.write(bytes);
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.uploadFailed);
            } finally {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so later writes still append
                    // to the same buffer.
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }

        @Deprecated
        public void write(byte[] bytes, int off, int len) {
            try {
                // Adds len rather than bytes.length, so only the written slice counts toward the
                // limit.
                bytelen += len;
                checkMaxsize(filename, bytelen);
                out.write(bytes, off, len);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }

        /**
         * The whole buffer is copied to an array and saved through saveAsId, which splits it into
         * chunks like any other stream.
         */
        public String saveAsUrl() {
            try {
                TempFileJedisUtil.JedisInfo jedisInfo = TempFileJedisUtil.getJedis();
                InputStream in = null;
                try {
                    in = ByteSource.wrap(out.toByteArray()).openBufferedStream();
                } catch (IOException e) {
                    throw new KDException(e, BosErrorCode.uploadFailed);
                }
                // The configKey in the URL comes from the same JedisInfo whose client writes the
                // data.
                return makeUrl(jedisInfo.configKey, saveAsId(jedisInfo, filename, in, timeout));
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    private String getFileUrl(String fileName) {
        final Path tempDir = Paths.get(zipTempDir);
        // The directory is created on first use, and any failure to create it becomes
        // createDirectoryFailed.
        if (!tempDir.toFile().exists()) {
            try {
                Files.createDirectories(tempDir);
            } catch (Exception ex) {
                throw new KDException(ex, BosErrorCode.createDirectoryFailed,
                        "can't create directory, path:'" + zipTempDir + "'");
            }
        }
        // With a name, the file sits directly in the temp directory; without one, a generated id
        // plus ".zip" is used.
        if (fileName != null) {
            return zipTempDir + "/" + fileName;
        }
        final String id = createId();
        return zipTempDir + "/" + id + ".zip";
    }

    @Override
    public String type() {
        // Reports the Redis cache type name, which identifies this implementation.
        return TempFileCacheType.REDIS.getName();
    }

}
