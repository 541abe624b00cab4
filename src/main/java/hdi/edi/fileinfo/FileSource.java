/*
 * Describes one place files are read from (a local directory, an SFTP server, a URL-addressed
 * container, or an in-memory string or stream) together with its credentials, scan switches, date
 * range and name patterns. Lombok generates fluent accessors that return this, so setters can be
 * chained. The factory methods and constructors set the type and build a URL that is passed
 * through FileInfo.normalizeUrl, and the url(String) setter does the same. The copy constructors
 * duplicate a source, optionally giving it a new prefix.
 */
package hdi.edi.fileinfo;

import hdi.util.FormattingUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;

import lombok.Data;
import lombok.SneakyThrows;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.annotation.PersistenceCreator;
import org.springframework.data.annotation.Transient;

/**
 * Represents a source location of a set of files.
 * The source could be local, a remote sFTP server, etc.
 * There may also be filters and limits as to which files from that source to process.
 */
@Data
@Accessors(fluent = true)
public class FileSource {
    private String id;

    /**
     * These hold the names of the matching fields, so field-based lookups can refer to them
     * without literal strings.
     */
    public static final String SCAN_TIMESTAMP_FIELD = "scanTimestamp";
    public static final String NAME_FIELD = "alias";
    public static final String URL_FIELD = "url";

    private String alias;

    private String dataSetName;

    private boolean isDefaultDataSet;

    private FileSourceType type;

    /**
     * Stays null until something sets it; the copy constructor carries it over unchanged.
     */
    private LocalDateTime scanTimestamp;

    @CreatedDate
    private LocalDateTime createTimestamp;

    @LastModifiedDate
    private LocalDateTime updateTimestamp;

    private boolean isDisabled;
    /**
     * Defaults to true, so a newly created source is scannable unless this is switched off.
     */
    private boolean isScanEnabled = true;
    private LocalDate fromDate;
    private LocalDate toDate;
    /**
     * Stores the include patterns as one comma-separated string; includePatternList builds it from
     * a collection.
     */
    private String includePatterns;
    private String excludePatterns;
    private boolean isRecursive;

    private String prefix;
    private String url;

    private String containerName;  // Appended to the base url when set

    @ToString.Exclude
    private String accessToken;

    private String host;
    private String username;
    @ToString.Exclude
    private String password;
    private String privateKeyFileName;
    private String localDir;
    private String dir;

    /**
     * These hold files found at runtime. They are kept out of persistence and out of toString.
     */
    @Transient
    @ToString.Exclude
    private Collection<File> files;

    @Transient
    @ToString.Exclude
    private Collection<FileInfo> fileInfos;

    /**
     * A persistence layer uses this no-argument constructor to rebuild instances before filling
     * the fields.
     */
    @PersistenceCreator
    public FileSource() {
    }

    public FileSource includePatternList(Collection<String> patterns) {
        // For example, ["*.edi", "*.x12"] becomes "*.edi,*.x12".
        includePatterns = StringUtils.join(patterns, ',');
        return this;
    }

    public static FileSource ofString() {
        var fs = new FileSource();
        fs.type = FileSourceType.STRING;
        fs.url("https://filesource.example/String");
        return fs;
    }

    public static FileSource ofInputStream() {
        var fs = new FileSource();
        fs.type = FileSourceType.INPUT_STREAM;
        fs.url("https://filesource.example/inputStream");
        return fs;
    }

    public static FileSource ofSftp(String username, String host, String dir) {
        var fs = new FileSource().host(host).username(username).dir(dir);
        fs.type = FileSourceType.SFTP;
        var url = "sftp://" + host;
        if (StringUtils.isNotBlank(dir)) {
            url += "/" + dir;
        }
        fs.url(url);
        return fs;
    }

    @SneakyThrows(MalformedURLException.class)
    public FileSource(FileSourceType type, String baseUrl, String containerName) {
        this.type = type;
        if (type == FileSourceType.FILE_SYSTEM_DIR) {
            dir = baseUrl;
            url = FileInfo.normalizeUrl(new File(dir).toURI().toURL().toString());
        } else {
            var urlS = baseUrl;
            if (containerName != null) {
                urlS = baseUrl + "/" + containerName;
            }
            url = FileInfo.normalizeUrl(urlS);
            this.containerName = containerName;
        }
    }

    public FileSource(FileSourceType type, String url) {
        this(type, url, null);
    }

    public FileSource(FileSource fileSource, String prefix) {
        // The delegated copy already copies prefix, and this line then replaces it.
        this(fileSource);
        this.prefix = prefix;
    }

    public FileSource(FileSource fileSource) {
        id = fileSource.id;
        alias = fileSource.alias;
        type = fileSource.type;
        // The copy gets a fresh creation time, while every other field comes from the original.
        // The files and fileInfos collections are shared by reference, not duplicated.
        createTimestamp = LocalDateTime.now();
        isDisabled = fileSource.isDisabled;
        fromDate = fileSource.fromDate;
        toDate = fileSource.toDate;
        includePatterns = fileSource.includePatterns;
        excludePatterns = fileSource.excludePatterns;
        isRecursive = fileSource.isRecursive;
        url = fileSource.url;
        containerName = fileSource.containerName;
        prefix = fileSource.prefix;
        accessToken = fileSource.accessToken;
        dir = fileSource.dir;
        isScanEnabled = fileSource.isScanEnabled;
        host = fileSource.host;
        username = fileSource.username;
        password = fileSource.password;
        privateKeyFileName = fileSource.privateKeyFileName;
        localDir = fileSource.localDir;
        dataSetName = fileSource.dataSetName;
        isDefaultDataSet = fileSource.isDefaultDataSet;
        scanTimestamp = fileSource.scanTimestamp;
        updateTimestamp = fileSource.updateTimestamp;
        files = fileSource.files;
        fileInfos = fileSource.fileInfos;
    }

    public String url() {
        return url;
    }

    /**
     * Set the url, normalized.
     * @param url the initial url string
     * @return this fileSource
     */
    public FileSource url(String url) {
        this.url = FileInfo.normalizeUrl(url);
        return this;
    }

    /**
     * Get the container name.
     * @return the container name
     */
    public String containerName() {
        return containerName;
    }

    public String toFriendlyString() {
        return FormattingUtils.concat(alias, url, "-");
    }
}
