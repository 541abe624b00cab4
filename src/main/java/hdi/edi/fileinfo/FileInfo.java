/*
 * Describes one input file to ingest and how to read its content, whether it comes from an Azure
 * blob or data-lake source, SFTP, a local file, an uploaded stream, a Reader or a literal string.
 * Each constructor fills in the name, a normalized URL, the modification time and sometimes an id
 * from its own kind of source, then builds the search words last. getContent and openInputStream
 * choose how to read by checking, in a fixed order, which of the file, source type, reader or
 * stream is present. Fluent setters return this for chaining, and the transient fields carry
 * per-run state.
 */
package hdi.edi.fileinfo;

import com.azure.storage.blob.models.BlobItem;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import hdi.edi.stats.IngestStats;
import hdi.job.JobStat;
import hdi.util.SearchWordsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import net.schmizz.sshj.sftp.RemoteResourceInfo;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Transient;

/**
 * Jackson reads the private fields directly and leaves null ones out of the JSON, and Lombok's
 * fluent accessors are named like name() rather than getName().
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonInclude(Include.NON_NULL)
@Accessors(fluent = true)
public class FileInfo {
	@JsonIgnore
	private ObjectId id;

	@JsonIgnore
	@Getter
	private FileSource fileSource;

	@Getter
	private String name;

	/**
	 * Full path of the file on the remote share, without the URL of the share.
	 */
	@Getter
	@Transient
	private String remoteFilePath;

	@JsonIgnore
	@Getter
	private String dataSetName;

	@JsonIgnore
	@Getter
	private Set<String> searchWords;

	@Getter
	private String url;

	@Getter
	private ZonedDateTime lastModifiedDateTime;

	@Transient @JsonIgnore
	private Reader reader;

	@Transient @JsonIgnore
	private InputStream inputStream;

	@Transient @JsonIgnore
	@Getter
	private File file;

	@Transient @JsonIgnore
	private boolean isNewFile;

	@Transient @JsonIgnore
	@Getter
	private JobStat jobStat;

	@Transient @JsonIgnore
	@Getter
	private IngestStats ingestStat;

	@Transient @JsonIgnore
	@Getter
	private Throwable exception;

	@Getter
	private FileType fileType = FileType.EDI;

	public FileInfo() {

	}

	/**
	 * For a source URL ending in "/in" and a blob named "a b.edi", the url becomes
	 * ".../in/a%20b.edi". The id comes from the blob's "id" metadata or is newly generated, but it
	 * stays null when the blob has no metadata at all.
	 */
	public FileInfo(FileSource fileSource, BlobItem blob) {
		this.name = blob.getName();
		this.url = normalizeUrl(fileSource.url() + encodePath("/" + name));
		this.lastModifiedDateTime = blob.getProperties().getLastModified().toZonedDateTime();
		Map<String, String> blobMeta = blob.getMetadata();
		if ( blobMeta != null ) {
			String idString = blobMeta.get("id");
			if ( idString != null ) {
				id = new ObjectId(idString);
			} else {
				id = ObjectId.get();
			}
		}
		this.fileSource = fileSource;
		prepSearchWords();
	}

	/**
	 * Specifically for SFTP sources
	 */
	public FileInfo(FileSource fileSource, RemoteResourceInfo remoteFile) {
		this.name = remoteFile.getName();
		this.remoteFilePath = remoteFile.getPath();
		// SFTP mtime is in seconds, so it is scaled to milliseconds, and the 1000L keeps the
		// product in long arithmetic.
		Instant instant = Instant.ofEpochMilli(remoteFile.getAttributes().getMtime() * 1000L);
	    LocalDateTime dateTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
	    this.lastModifiedDateTime = dateTime.atZone(ZoneId.systemDefault());
		this.fileSource = fileSource;
		this.url = normalizeUrl(fileSource.url() + encodePath("/" + name));
		prepSearchWords();
	}

	/**
	 * The copy is shallow: both objects share the same search-word set, Reader and InputStream, so
	 * reading content through one consumes it for the other.
	 */
	public FileInfo(FileInfo that) {
		this.id = that.id;
		this.fileSource = that.fileSource;
		this.url = that.url;
		this.name = that.name;
		this.file = that.file;
		this.reader = that.reader;
		this.lastModifiedDateTime = that.lastModifiedDateTime;
		this.searchWords = that.searchWords;
		this.fileType = that.fileType;
		this.jobStat = that.jobStat;
		this.dataSetName = that.dataSetName;
		this.isNewFile = that.isNewFile;
		this.inputStream = that.inputStream;
		this.ingestStat = that.ingestStat;
		this.remoteFilePath = that.remoteFilePath;
		this.exception = that.exception;
	}

	/**
	 * For a file at /data/x.edi the url is "file:/data/x.edi", and the FILE source gets that same
	 * URL, so pathRelativeToFileSource returns "".
	 */
	@SneakyThrows
	public FileInfo(File file) {
		this.file = file;
		this.name = file.getName();
		this.url = normalizeUrl(file.toURI().toURL().toString());
		this.id = ObjectId.get();
		fileSource = new FileSource(FileSourceType.FILE, url);
		populateFileLastModifiedDate(file);
		prepSearchWords();
	}

	public FileInfo(String name, InputStream inputStream) {
		this(null, name, inputStream);
	}

	/**
	 * dataSetName is set before populateForNonFiles so that prepSearchWords can tokenize it.
	 */
	public FileInfo(String dataSetName, String name, InputStream inputStream) {
		this.dataSetName = dataSetName;
		this.inputStream = inputStream;
		populateForNonFiles(name);
	}

	public FileInfo(String name, Reader reader) {
		this.reader = reader;
		populateForNonFiles(name);
	}

	public FileInfo(FileSource fileSource, File file) {
		this(file);
		this.fileSource = fileSource;
	}

	/**
	 * Name and url stay null here, so the search words hold only what the tokenizer returns plus
	 * the lowercased file type.
	 */
	public FileInfo(String content) {
		fileSource = FileSource.ofString();
		reader = new StringReader(content);
		prepSearchWords();
	}

	private void populateForNonFiles(String name) {
		this.name = name;
		fileSource = FileSource.ofInputStream();
		// A name of "a.edi" gives "file:/uploads/a.edi" on a Unix-like system, and a null name
		// leaves the url null.
		url = createUrlForUploads(name);
		lastModifiedDateTime = ZonedDateTime.now(ZoneId.systemDefault());
		prepSearchWords();
	}

	/**
	 * This returns the url with the source URL prefix removed, so source "file:/in" and url
	 * "file:/in/a.edi" give "/a.edi". A url without that prefix comes back unchanged.
	 */
	public String pathRelativeToFileSource() {
		if ( fileSource == null ) {
			return url;
		}
		return StringUtils.removeStart(url, fileSource.url());
	}

	@SneakyThrows
	private String createUrlForUploads(String name) {
		if ( name == null ) {
			return null;
		}
		File file = new File("/uploads/");
		file = new File(file, name);
		return normalizeUrl(file.toURI().toURL().toString());
	}

	/**
	 * This must run after name, url, dataSetName and fileType are set. The later setters for these
	 * values never rebuild the set, and the set returned by tokenizeTextFields has to accept add.
	 */
	private void prepSearchWords() {
		searchWords = SearchWordsUtils.tokenizeTextFields(name, url, dataSetName);
		if ( fileType != null ) {
			searchWords.add(fileType.name().toLowerCase());
		}
		if ( name != null ) {
			searchWords.add(name.toLowerCase());
		}
		if ( url != null ) {
			searchWords.add(url.toLowerCase());
		}
	}

	@SneakyThrows
	private void populateFileLastModifiedDate(File file) {
		lastModifiedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault());
	}

	/**
	 * A local file always wins, and it is read as UTF-8, while the stream branches decode with the
	 * platform default charset. Unless a file is set, fileSource must not be null, because its
	 * type is checked before the reader and stream fallbacks.
	 */
	@JsonIgnore
	@SneakyThrows
	public BufferedReader getContent() {
		if ( file != null ) {
			return Files.newBufferedReader(file.toPath());
		} else if ( fileSource.type() == FileSourceType.AZURE_BLOB || fileSource.type() == FileSourceType.AZURE_DL ) {
			return openReader();
		} else if (fileSource.type() == FileSourceType.SFTP ) {
			return openSftpReader();
		} else if ( reader != null ) {
			// The stored Reader is wrapped, not reopened, so a second call continues from wherever
			// the first stopped.
			return new BufferedReader(reader);
		} else if ( inputStream != null ) {
			return new BufferedReader(new InputStreamReader(inputStream));
		}
		throw new IllegalStateException("Don't know how to deal with file info " + this);
	}

	private BufferedReader openReader() {
		return new BufferedReader(new InputStreamReader(openInputStream()));
	}

	private BufferedReader openSftpReader() throws IOException {
		SftpClient sftpClient = new SftpClient(fileSource);
		return sftpClient.getReader(this);
	}

	/**
	 * A local file gets a fresh FileInputStream on each call, and a stored stream is handed back
	 * as it is. Any other case goes to Azure storage, whatever the source type.
	 */
	@SneakyThrows
	public InputStream openInputStream() {
		if ( file != null ) {
			return new FileInputStream(file);
		} else if ( inputStream != null ) {
			return inputStream;
		} else {
			AzureStorageClient storageClient = new AzureStorageClient();
			return storageClient.openStream(fileSource, this);
		}
	}

	/**
	 * A leading slash is added only when the name contains one, so "in/a.edi" becomes "/in/a.edi"
	 * while "a.edi" stays as it is.
	 */
	public FileInfo name(String name) {
		this.name = name;

		if ( StringUtils.contains(name, "/") ) {
			this.name = StringUtils.prependIfMissing(name, "/");
		}
		return this;
	}

	/**
	 * Unlike the constructors, which store the percent-encoded form, this stores the decoded URL,
	 * so "a%20b.edi" becomes "a b.edi" and any "+" also becomes a space.
	 */
	public FileInfo url(String url) {
		this.url = URLDecoder.decode(url, StandardCharsets.UTF_8);
		return this;
	}

	/**
	 * "file:/in/a.edi" gives "file:/in", and a url with no slash comes back whole. A result that
	 * is null or empty, such as from "/a.edi", becomes "/".
	 */
	public String fileContainer() {
		String filePath = StringUtils.substringBeforeLast(url, "/");
		if ( StringUtils.isBlank(filePath)  ) {
			filePath = "/";
		}
		return filePath;
	}

	@SneakyThrows
	public static String normalizeUrl(String url) {
		return new URI(url).normalize().toString();
	}

	/**
	 * Quotes what a URI path can't hold as is, so "/in/a b.edi" gives "/in/a%20b.edi".
	 */
	@SneakyThrows
	private static String encodePath(String path) {
		// With no scheme or authority, only the path is quoted, and "/" separators are kept.
		return new URI(null, null, path, null).getRawPath();
	}

	@JsonIgnore
	public boolean isNewFile() {
		return isNewFile;
	}

	/**
	 * The Reader and InputStream are left out of this output.
	 */
	@Override
	public String toString() {
		return "FileInfo(id=" + id() + ", fileSource=" + fileSource() + ", name=" + name() + ", remoteFilePath="
				+ remoteFilePath() + ", dataSetName=" + dataSetName() + ", searchWords=" + searchWords() + ", url="
				+ url() + ", lastModifiedDateTime=" + lastModifiedDateTime() + ", file=" + file() + ", isNewFile="
				+ isNewFile() + ", jobStat=" + jobStat() + ", ingestStat=" + ingestStat() + ", exception=" + exception()
				+ ", fileType=" + fileType() + ")";
	}

	@JsonIgnore
	public ObjectId id() {
		return id;
	}

	@JsonIgnore
	public Reader reader() {
		return reader;
	}

	@JsonIgnore
	public InputStream inputStream() {
		return inputStream;
	}

	@JsonIgnore
	public FileInfo id(ObjectId id) {
		this.id = id;
		return this;
	}

	@JsonIgnore
	public FileInfo fileSource(FileSource fileSource) {
		this.fileSource = fileSource;
		return this;
	}

	@JsonIgnore
	public FileInfo dataSetName(String dataSetName) {
		this.dataSetName = dataSetName;
		return this;
	}

	public FileInfo lastModifiedDateTime(ZonedDateTime lastModifiedDateTime) {
		this.lastModifiedDateTime = lastModifiedDateTime;
		return this;
	}

	@JsonIgnore
	public FileInfo isNewFile(boolean isNewFile) {
		this.isNewFile = isNewFile;
		return this;
	}

	@JsonIgnore
	public FileInfo jobStat(JobStat jobStat) {
		this.jobStat = jobStat;
		return this;
	}

	@JsonIgnore
	public FileInfo ingestStat(IngestStats ingestStat) {
		this.ingestStat = ingestStat;
		return this;
	}

	@JsonIgnore
	public FileInfo exception(Throwable exception) {
		this.exception = exception;
		return this;
	}

	/**
	 * The search words keep the previous type's name, since they are not rebuilt here.
	 */
	public FileInfo fileType(FileType fileType) {
		this.fileType = fileType;
		return this;
	}

}
