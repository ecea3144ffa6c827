/*
 * Stores temporary files on disk through DiskCacheUtils under a generated id, with the file name
 * kept in a second entry whose key is the id plus ".filename". It hands back a URL, or an
 * id/configKey map, from which callers later read, download, check or remove the data. The saves
 * and compress write the data, then the name, then put the same timeout on both keys, and remove
 * both keys if any of those steps throws. DiskTempFileOutput lets a caller stream bytes into an
 * entry before its saveAsUrl writes the name and the timeouts.
 */
package kd.bos.cache.tempfile;

import com.google.common.base.Charsets;
import com.google.common.io.ByteSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempFileCacheType;
import kd.bos.cache.TempFileOutput;
import kd.bos.cache.tempfile.extesion.TempFileCacheExtHandlerFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.DiskCacheUtils;
import kd.bos.util.resource.Resources;

import org.apache.tools.zip.ZipOutputStream;

public class DiskTempFileCache extends BaseTempFileCache implements TempFileCache, TempFileCacheDownloadable {

    /**
     * Written into each URL and map as configKey; lookups on disk go by id alone, so the decoded
     * configKey only shows up in error messages.
     */
    private static final String CONFIG_KEY = "tempfile.disk";
    /**
     * The data key and this name key always travel as a pair: every removal path here deletes
     * both.
     */
    private static final String SUFFIX_FILE_NAME = ".filename";
    private static final String PREFIX_URL = "url: "; // 抛异常时打印

    private final Log logger = LogFactory.getLog(DiskTempFileCache.class);

    @Override
    public String saveAsUrl(String filename, InputStream in, int timeout) {
        // checkFile may hand back a different stream, so its result replaces in and is what gets
        // cached.
        timeout = checkTimeout(timeout);
        in = checkFile(in, filename);
        String id = createId();
        // The handler runs before anything is written, so if it throws, the save stops with
        // nothing on disk to clean up.
        TempFileCacheExtHandlerFactory.createHandler().beforeSave(filename, id);
        String fileNameKey = id + SUFFIX_FILE_NAME;
        try {
            DiskCacheUtils.cacheData(id, in);
            DiskCacheUtils.cacheData(fileNameKey, new ByteArrayInputStream(filename.getBytes(Charsets.UTF_8)));

            // Timeouts are set only after both entries exist; if setting one fails, the catch
            // block removes both keys.
            DiskCacheUtils.setTimeout(id, timeout);
            DiskCacheUtils.setTimeout(fileNameKey, timeout);
            return makeUrl(CONFIG_KEY, id);
        } catch (Exception e) {
            // Both keys are removed even when only the first write happened, so no half-saved pair
            // is left behind.
            DiskCacheUtils.remove(id);
            DiskCacheUtils.remove(fileNameKey);
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
    }

    @Override
    public String saveAsUrl(String filename, byte[] bytes, int timeout) {
        // Wraps the array in a buffered stream and delegates, so the timeout check and file check
        // happen once, in the stream overload.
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
        timeout = checkTimeout(timeout);
        String id = createId();
        TempFileCacheExtHandlerFactory.createHandler().beforeSave(filename, id);
        String fileNameKey = id + SUFFIX_FILE_NAME;
        try {
            DiskCacheUtils.cacheData(id, in);
            DiskCacheUtils.cacheData(fileNameKey, new ByteArrayInputStream(filename.getBytes(Charsets.UTF_8)));

            DiskCacheUtils.setTimeout(id, timeout);
            DiskCacheUtils.setTimeout(fileNameKey, timeout);

            // These two keys are the same ones that download(Map) reads back.
            Map<String, String> items = new HashMap<>();
            items.put("configKey", CONFIG_KEY);
            items.put("id", id);
            return items;
        } catch (Exception e) {
            DiskCacheUtils.remove(id);
            DiskCacheUtils.remove(fileNameKey);
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
    }

    @Override
    public Map<String, String> save(String filename, byte[] bytes, int timeout) {
        timeout = checkTimeout(timeout);
        InputStream in = null;
        try {
            in = ByteSource.wrap(bytes).openBufferedStream();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
        return save(filename, in, timeout);
    }

    @Override
    public InputStream getInputStream(String url) {
        try {
            // A missing entry makes get return null, and the call on it then fails inside this
            // try, surfacing as downloadFailed with the URL.
            Map<String, String> params = parseUrl(url);
            String id = params.get("id");
            String configKey = params.get("configKey");
            configKey = decodeConfigKey(configKey);
            return get(configKey, id).getInputStream();
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url, e);
        }
    }

    @Override
    public boolean exists(String url) {
        try {
            Map<String, String> params = parseUrl(url);
            String id = params.get("id");
            // Only the data key is checked, not the name key.
            return DiskCacheUtils.exists(id);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url, e);
        }
    }


    @Override
    public String saveAsFullUrl(String filename, InputStream in, int timeout) {
        // The file is stored before the prefix is looked up, so outside a web request it stays
        // cached even though this call throws.
        String url = saveAsUrl(filename, in, timeout);
        return getUrlPrefix() + url;
    }

    @Override
    public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
        String url = saveAsUrl(filename, bytes, timeout);
        return getUrlPrefix() + url;
    }

    @Override
    public void remove(String url) {
        try {
            Map<String, String> params = parseUrl(url);
            String id = params.get("id");
            String configKey = params.get("configKey");
            configKey = decodeConfigKey(configKey);
            delete(configKey, id);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.deleteFailed, PREFIX_URL + url, e);
        }
    }

    @Override
    public Content download(HttpServletRequest request) {
        String id = request.getParameter("id");
        String configKey = request.getParameter("configKey");
        configKey = decodeConfigKey(configKey);
        // Passes isCheck true to getRealId, unlike get(configKey, id), which passes false.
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
     * Reads the name entry before testing the data stream, so a missing data entry still consumes
     * and closes the name stream before returning null. The size comes from available() on the
     * stream DiskCacheUtils returns.
     */
    public Content get(String configKey, String id, boolean isCheck) {
        id = getRealId(id, isCheck);
        String fileNameKey = id + SUFFIX_FILE_NAME;
        try {
            InputStream in = DiskCacheUtils.getData(id);
            String filename = inputStreamToString(DiskCacheUtils.getData(fileNameKey));
            if (in == null) {
                return null;
            }
            return new Content(in.available(), in, filename);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, "get key:" + id + ", configKey:" + configKey, e);
        }
    }

    /**
     * configKey plays no part in the removal; it only labels the exception.
     */
    private void delete(String configKey, String id) {
        try {
            String fileNameKey = id + SUFFIX_FILE_NAME;
            DiskCacheUtils.remove(id);
            DiskCacheUtils.remove(fileNameKey);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.deleteFailed, "delete key:" + id + ", configKey:" + configKey, e);
        }
    }

    /**
     * The prefix is the client's full context path, so a relative URL from saveAsUrl becomes an
     * absolute one by plain concatenation.
     */
    private String getUrlPrefix() {
        RequestContext rc = RequestContext.get();
        if (rc == null || rc.getClientFullContextPath() == null) {
            throw new KDException(BosErrorCode.storageFileSaveFailed,
                    "Can't saveAsFullUrl() in not web request, use saveAsUrl() instead.");
        }
        return rc.getClientFullContextPath();
    }

    private String inputStreamToString(InputStream in) {
        // A missing name entry yields a null filename rather than an error.
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int count;
        byte[] buffer = new byte[4096];
        try {
            while ((count = in.read(buffer)) != -1) {
                // The bytes are decoded as UTF-8 only once all are read, so a multi-byte
                // character split across a chunk boundary stays whole.
                bytes.write(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new RuntimeException(
                    Resources.getString("InputStream转换为String错误", "DiskTempFileCache_0", "bos-framework"), e);
        } finally {
            try {
                // The stream is closed on every path, including after a read failure; a close
                // failure is only logged.
                in.close();
            } catch (IOException e) {
                logger.error(e); // 关流，不理
            }
        }
        return new String(bytes.toByteArray(), Charsets.UTF_8);
    }

    /**
     * Creates a new entry whose data is a zip written straight to disk; each URL's cached file
     * becomes one entry, named by that file's stored name, via doZip.
     */
    public String compress(String zipName, String[] urls, int timeout) {
        timeout = checkTimeout(timeout);
        String id = createId();
        String fileNameKey = id + SUFFIX_FILE_NAME;
        // Try-with-resources closes the zip stream before the catch block runs, so the cleanup
        // acts on a closed stream.
        try (ZipOutputStream out = new ZipOutputStream(DiskCacheUtils.cacheOutputStream(id))) {
            for (String url : urls) {
                Map<String, String> params = parseUrl(url);
                String urlId = params.get("id");
                String urlConfigKey = params.get("configKey");
                // A URL whose data has expired makes get return null; it fails as getInputStream does.
                Content content = get(urlConfigKey, urlId);
                if (content == null) {
                    throw new KDException(BosErrorCode.downloadFailed, PREFIX_URL + url);
                }
                // Each source stream is closed as soon as its entry is written, rather than held
                // until the whole archive is done.
                try (InputStream in = content.getInputStream()) {
                    doZip(in, out, content.getFilename());
                }
            }
            // The archive name and timeouts are written only after every entry has been zipped; on
            // failure the catch block removes the partly written data and name, as the saves do.
            DiskCacheUtils.cacheData(fileNameKey, new ByteArrayInputStream(zipName.getBytes(Charsets.UTF_8)));
            DiskCacheUtils.setTimeout(id, timeout);
            DiskCacheUtils.setTimeout(fileNameKey, timeout);
        } catch (Exception e) {
            DiskCacheUtils.remove(id);
            DiskCacheUtils.remove(fileNameKey);
            throw new KDException(e, BosErrorCode.uploadFailed);
        }
        // The URL is built only after the zip stream has closed without error.
        return makeUrl(CONFIG_KEY, id);
    }

    /**
     * 请用compress()替代本方法
     */
    @Deprecated
    public String filesZip(String zipName, String[] urls, int timeout) {
        // Same arguments, same result as compress.
        return compress(zipName, urls, timeout);
    }

    @Override
    public TempFileOutput newOutput(String filename, int timeout) {
        timeout = checkTimeout(timeout);
        return new DiskTempFileOutput(filename, timeout);
    }

    /**
     * An inner class, so it uses the outer instance's createId and makeUrl. The id is fixed at
     * construction and the disk stream opens right away, so writes go straight to that entry.
     * Nothing is retrievable until saveAsUrl writes the name and the timeouts.
     */
    class DiskTempFileOutput implements TempFileOutput {

        private String id = createId();
        private OutputStream out;
        private String filename;
        private int timeout;

        public DiskTempFileOutput(String filename, int timeout) {
            this.filename = filename;
            this.out = DiskCacheUtils.cacheOutputStream(id);
            this.timeout = timeout;
        }

        /**
         * 请用saveAsUrl()替代本方法
         */
        @Deprecated
        @Override
        public String flush() {
            // Kept for callers of the old name; behaves exactly as saveAsUrl.
            return saveAsUrl();
        }

        @Override
        public void write(byte[] bytes) {
            // On a write failure the stream is closed before the KDException is thrown, so later
            // writes on this object will fail too.
            try {
                this.out.write(bytes);
            } catch (IOException e) {
                try {
                    this.out.close();
                } catch (IOException ex) {
                    logger.error(e);
                }
                throw new KDException(e, BosErrorCode.uploadFailed);
            }
        }

        @Deprecated
        @Override
        public void write(byte[] bytes, int off, int len) {
            // Same close-then-throw handling as write(byte[]), for a slice of len bytes starting
            // at off.
            try {
                this.out.write(bytes, off, len);
            } catch (IOException e) {
                try {
                    this.out.close();
                } catch (IOException ex) {
                    logger.error(e);
                }
                throw new KDException(e, BosErrorCode.uploadFailed);
            }
        }

        @Override
        public String saveAsUrl() {
            // A close failure is only logged, and the name and timeouts are still written.
            if (out != null) {
                try {
                    this.out.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            // Here the handler runs after the data has been written, whereas the outer saves call
            // it before.
            TempFileCacheExtHandlerFactory.createHandler().beforeSave(filename, id);
            String fileNameKey = id + SUFFIX_FILE_NAME;
            DiskCacheUtils.cacheData(fileNameKey, new ByteArrayInputStream(filename.getBytes(Charsets.UTF_8)));
            DiskCacheUtils.setTimeout(id, timeout);
            DiskCacheUtils.setTimeout(fileNameKey, timeout);
            return makeUrl(CONFIG_KEY, id);
        }
    }

    @Override
    public String type() {
        // Reports the disk cache type name from TempFileCacheType.
        return TempFileCacheType.DISK.getName();
    }
}
