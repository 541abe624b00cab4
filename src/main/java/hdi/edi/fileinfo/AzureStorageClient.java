package hdi.edi.fileinfo;

import com.azure.core.http.rest.PagedIterable;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobListDetails;
import com.azure.storage.blob.models.ListBlobsOptions;

import hdi.util.GlobUtils;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads blobs from an Azure storage container. The source's url is the container's URL and its
 * access token a SAS token. Nothing is opened until a call needs it.
 */
public class AzureStorageClient {

    /**
     * Lists the blobs under the prefix, with their metadata, page by page.
     */
    public PagedIterable<BlobItem> initiateReading(FileSource fileSource, String prefix) {
        ListBlobsOptions options = new ListBlobsOptions()
                .setPrefix(prefix)
                .setDetails(new BlobListDetails().setRetrieveMetadata(true));
        return containerClient(fileSource).listBlobs(options, null);
    }

    /**
     * One FileInfo per blob under the prefix that matches the source's include patterns; a blank
     * pattern list takes every blob.
     */
    public List<FileInfo> list(FileSource fileSource, String prefix) {
        return initiateReading(fileSource, prefix).stream()
                .filter(blob -> GlobUtils.matchesOneOfPatterns(blob.getName(), fileSource.includePatterns()))
                .map(blob -> new FileInfo(fileSource, blob))
                .toList();
    }

    public InputStream openStream(FileSource fileSource, FileInfo fileInfo) {
        return containerClient(fileSource).getBlobClient(fileInfo.name()).openInputStream();
    }

    private BlobContainerClient containerClient(FileSource fileSource) {
        BlobContainerClientBuilder builder = new BlobContainerClientBuilder().endpoint(fileSource.url());
        if (StringUtils.isNotBlank(fileSource.accessToken())) {
            builder.sasToken(fileSource.accessToken());
        }
        return builder.buildClient();
    }
}
