/*
 * Reads files from an SFTP server described by a FileSource. findFiles lists the matching files in
 * the remote directory, and getReader downloads one file into a local directory and opens it for
 * reading. Each call opens its own SSH connection: it loads the known hosts, connects,
 * authenticates, then runs an SFTP session and closes it all on return. Settings are copied from
 * the FileSource once, when the client is built.
 */
package hdi.edi.fileinfo;

import hdi.GeneralException;
import hdi.util.GlobUtils;

import io.micrometer.common.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.xfer.FileSystemFile;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives retrieval methods for remote files over ssh.
 */
public class SftpClient {
    private static final Logger log = LoggerFactory.getLogger(SftpClient.class);
    private final String host;
    private final String username;
    private String dir;
    private String privateKeyFileName;
    private String localDir;
    private String password;
    private final FileSource fileSource;

    @SneakyThrows(IOException.class)
    public SftpClient(FileSource sftpFileSource) {
        fileSource = sftpFileSource;
        dir = sftpFileSource.dir();
        // A blank remote directory means the login directory, listed as ".".
        if (StringUtils.isBlank(dir)) {
            dir = ".";
        }
        host = sftpFileSource.host();
        username = sftpFileSource.username();
        localDir = sftpFileSource.localDir();
        if (StringUtils.isBlank(localDir)) {
            // Without a configured local directory, each client instance creates its own new
            // temporary directory for downloads.
            localDir = Files.createTempDirectory("from-sftp").toFile().getPath();
        }
        privateKeyFileName = sftpFileSource.privateKeyFileName();
        password = sftpFileSource.password();
        // With neither a key name nor a password, the key falls back to id_rsa under ~/.ssh.
        if (privateKeyFileName == null && password == null) {
            privateKeyFileName = "id_rsa";
        }
    }

    public List<FileInfo> findFiles() throws IOException {
        List<FileInfo> fileInfos = new ArrayList<>();

        // Host keys are checked against the known_hosts entries loaded before connecting, and
        // authentication must follow the connection.
        try (var sshClient = new SSHClient()) {
            sshClient.loadKnownHosts();

            sshClient.connect(host);
            setupSshClient(sshClient);

            try (var sftp = sshClient.newSFTPClient()) {
                List<RemoteResourceInfo> remoteFiles = sftp.ls(dir);
                for (RemoteResourceInfo remoteFile : remoteFiles) {
                    // Subdirectories are skipped, so only the top level of dir is listed.
                    if (remoteFile.isDirectory()) {
                        continue;
                    }

                    // With no include patterns set, every file is accepted; otherwise the name
                    // must match one of the comma-separated patterns.
                    if (fileSource.includePatterns() == null || GlobUtils.matchesOneOfPatterns(remoteFile.getName(), fileSource.includePatterns())) {
                        fileInfos.add(new FileInfo(fileSource, remoteFile));
                    }
                }
            }
        }
        return fileInfos;
    }

    public BufferedReader getReader(FileInfo fileInfo) throws IOException {
        File localFile;
        try (var sshClient = new SSHClient()) {
            sshClient.loadKnownHosts();
            sshClient.connect(host);
            setupSshClient(sshClient);
            try (SFTPClient sftp = sshClient.newSFTPClient()) {
                // The file is saved as localDir/name, and the reader is opened only after the SSH
                // connection has closed. The caller must close the returned reader, and the
                // downloaded copy stays on disk.
                FileUtils.forceMkdir(new File(localDir));
                localFile = new File(localDir, fileInfo.name());
                log.info("Saving file from {}/{} to {}", host, fileInfo.remoteFilePath(), localFile.getPath());
                sftp.get(fileInfo.remoteFilePath(), new FileSystemFile(localFile));
            }
        }
        return Files.newBufferedReader(localFile.toPath());
    }
    
    private void setupSshClient(SSHClient sshClient) throws IOException {
        // A key takes priority over a password when both are set.
        if (privateKeyFileName != null) {
            sshClient.authPublickey(username, getPrivateKeyLocation());
        } else if (password != null) {
            sshClient.authPassword(username, password);
        } else {
            throw new GeneralException("No authentication method specified");
        }
    }

    public String getPrivateKeyLocation() {
        // Resolves the key name under the running user's ~/.ssh, so "id_rsa" with home "/home/app"
        // gives "/home/app/.ssh/id_rsa".
        return System.getProperty("user.home") + "/.ssh/" + privateKeyFileName;
    }
}
