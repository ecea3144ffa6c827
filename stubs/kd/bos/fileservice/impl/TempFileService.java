package kd.bos.fileservice.impl;

/**
 * Stand-in for the file server's temporary file service: the same local store as
 * {@link DefaultFileService}.
 */
public class TempFileService extends DefaultFileService {
}
