package hdi.edi.fileinfo;

import com.azure.core.http.rest.PagedIterable;
import com.azure.storage.blob.models.BlobItem;

import hdi.util.GlobUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collect files from a file system directory, from an SFTP server, or from
 * an Azure blob container. This is a helper class for iterating through files
 * without having to read them all into memory. We are using an iterator to
 * process files one by one.
 */
public class FileCollector {
  private static final Logger log = LoggerFactory.getLogger(FileCollector.class);

  private final AzureStorageClient storageClient = new AzureStorageClient();
  private Iterator<BlobItem> azureBlobItemIterator;
  private Iterator<File> fileIterator;
  private Iterator<FileInfo> fileInfoIterator;
  private FileSource fileSource;

  public FileCollector() {
  }

  public FileCollector(FileSource fileSource) {
    this.fileSource = fileSource;
  }

  /**
   * Returns the next file from the source.
   * 
   * @return the file info, or null when there are no more files
   */
  public FileInfo findNextFile() {
    FileInfo fileInfo = null;

    // This runs on every call. The null checks mean each source is listed once, and later calls
    // reuse the same iterators.
    initIterator();
    // Explicit files are drained first, then explicit FileInfos, then blobs. Null means every
    // iterator is exhausted.
    if (this.fileIterator != null && this.fileIterator.hasNext()) {
      fileInfo = new FileInfo(this.fileSource, this.fileIterator.next());
    } else if (this.fileInfoIterator != null && this.fileInfoIterator.hasNext()) {
      fileInfo = this.fileInfoIterator.next();
    } else if (this.azureBlobItemIterator != null && this.azureBlobItemIterator.hasNext()) {
      fileInfo = advanceAzureBlobIterator();
    }
    return fileInfo;
  }

  private void initIterator() {
        if (fileSource.files() != null && fileIterator == null) {
            // Iterates over a copy, so later changes to the source's list do not affect this run.
            fileIterator = new ArrayList<>(fileSource.files()).iterator();
        }
        if (fileSource.fileInfos() != null && fileInfoIterator == null) {
            fileInfoIterator = new ArrayList<>(fileSource.fileInfos()).iterator();
        }
        if ((fileSource.type() == FileSourceType.FILE_SYSTEM_DIR) &&
                fileIterator == null && fileInfoIterator == null) {
        Collection<File> files = scanFiles(fileSource.dir(), fileSource.includePatterns(), fileSource.isRecursive());
      this.fileIterator = files.iterator();
    } else if (fileSource.type() == FileSourceType.AZURE_BLOB && azureBlobItemIterator == null) {

      PagedIterable<BlobItem> pageIterable = storageClient.initiateReading(this.fileSource,
          this.fileSource.prefix());
      // Iterating the paged result pulls blobs one at a time instead of listing the whole
      // container first.
      azureBlobItemIterator = pageIterable.stream().iterator();
    } else if (fileSource.type() == FileSourceType.SFTP && fileInfoIterator == null) {
      populateFileInfosFromSftp();
    }
  }

  @SneakyThrows
  private void populateFileInfosFromSftp() {
    SftpClient sftpClient = new SftpClient(fileSource);
    List<FileInfo> fileInfos = sftpClient.findFiles();
    log.info("SFTP: Found {} files on '{}'", fileInfos.size(), fileSource.url());
    fileInfoIterator = fileInfos.iterator();
  }

    /**
     * Advance the iterator to the next file in the sequence.
     * 
     * @return the file info
     */
    private FileInfo advanceAzureBlobIterator() {
		if (!azureBlobItemIterator.hasNext()) {
			return null;
		}
        // A blank pattern accepts every blob. Unlike scanFiles, dot-prefixed names are not skipped
        // here.
        if (StringUtils.isBlank(fileSource.includePatterns())) {
			return new FileInfo(fileSource, azureBlobItemIterator.next());
        } else {
			// using the include patterns to filter the files
	        // advance the iterator to the next file that matches the pattern
			while (azureBlobItemIterator.hasNext()) {
                BlobItem blobItem = azureBlobItemIterator.next();
                if (GlobUtils.matchesOneOfPatterns(blobItem.getName(), fileSource.includePatterns())) {
					log.debug("Matched file {}", blobItem.getName());
					return new FileInfo(fileSource, blobItem);
				}
			}
			return null;
		}
	}

	/**
	 * Find a single file in the source, which may be one blob matching the pattern
	 * in an Azure container, or one file in a directory.  Throw an exception if there are 
	 * more than one files in the source or no files in the source.
	 */
	public FileInfo findRequiredSingleFile() {
		// readFileInfos only fills the list for AZURE_BLOB and FILE_SYSTEM_DIR. Any other source
		// type lands in the "didn't find" branch.
		List<FileInfo> matchedFileInfos = readFileInfos(fileSource);
        if (matchedFileInfos.isEmpty()) {
            throw new IllegalArgumentException("Didn't find any files matching the file source " + fileSource);
        } else if (matchedFileInfos.size() > 1) {
            throw new IllegalArgumentException("Found multiple files in the filesource, expected a single file. Filesource: " + fileSource);
		}
        return matchedFileInfos.get(0);
    }

    public List<FileInfo> readFileInfos() {
        return readFileInfos(fileSource);
    }

    /**
     * Only lists the source itself. The explicit files and fileInfos lists are not included.
     */
    public List<FileInfo> readFileInfos(FileSource fileSource) {
        List<FileInfo> fileInfos = new ArrayList<>();
        if (fileSource.type() == FileSourceType.AZURE_BLOB) {
            fileInfos = storageClient.list(fileSource, fileSource.prefix());
        }
        else if (fileSource.type() == FileSourceType.FILE_SYSTEM_DIR) {
            Collection<File> files = scanFiles(fileSource.dir(), fileSource.includePatterns(), fileSource.isRecursive());
            for (File file : files) {
                fileInfos.add(new FileInfo(fileSource, file));
            }
        }
        log.info("Found {} files in source '{}'", fileInfos.size(), fileSource.alias());
        return fileInfos;
    }

    /**
	 * Scan for files in the given directory. Returns the list of files matching the
	 * include patterns.
	 */
    public static Collection<File> scanFiles(String baseDirStr, String includePatterns, boolean isRecursive) {
        List<String> patterns;
        if (StringUtils.isNotBlank(includePatterns)) {
            patterns = patternsStringToList(includePatterns);
        }
        else {
            // Match all files; files starting with a period are filtered out below.
            patterns = List.of("*");
        }

        log.debug("Scanning {} for files matching {}, recursive: {}", baseDirStr, patterns, isRecursive);
        var wfb = new WildcardFileFilter.Builder();
        // Case-insensitive matching, so "*.CSV" also matches "claims.csv".
        WildcardFileFilter filter = wfb
                .setIoCase(IOCase.INSENSITIVE)
                .setWildcards(patterns)
                .get();
		File baseDir = new File(baseDirStr);
		// FALSE keeps the scan to the top directory. TRUE descends into every subdirectory.
		IOFileFilter dirFilter = FalseFileFilter.FALSE;
        if (isRecursive) {
			dirFilter = TrueFileFilter.TRUE;
		}

        Collection<File> fileCandidates = FileUtils.listFiles(baseDir, filter, dirFilter);
        // Only the file's own name is checked. A pattern such as ".env" therefore finds nothing,
        // yet files inside dot-named directories still pass when the scan is recursive.
        fileCandidates = fileCandidates.stream().filter(f -> !StringUtils.startsWith(f.getName(), ".")).collect(Collectors.toList());
        log.debug("Found {} files in {}", fileCandidates.size(), baseDir.getAbsolutePath());
        return fileCandidates;
    }

    /**
     * Split the comma separated patterns string into a list of patterns.  Trim whitespace from the patterns.
     * 
     * @param patternString
     * @return the list of trimmed patterns.
     */
    private static List<String> patternsStringToList(String patternString) {
        // For example, "*.csv, *.txt" becomes ["*.csv", "*.txt"] once each part is stripped.
        List<String> patternList = List.of(StringUtils.splitByWholeSeparator(patternString, ","));
        return patternList.stream().map(StringUtils::strip).toList();
    }
}
