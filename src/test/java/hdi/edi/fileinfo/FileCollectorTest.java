/*
 * Tests FileCollector on several kinds of FileSource: a local directory, an explicit file list,
 * in-memory FileInfo objects, an SFTP server started inside the test, and a blob container in the
 * Azurite emulator. Each test builds a source and pulls files either one at a time with
 * findNextFile until it returns null, or all at once with readFileInfos. It then checks the names
 * and parses each file with EdiParser. The shared 835 sample holds two payments, so a count of two
 * per file shows the content arrived whole.
 */
package hdi.edi.fileinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.sas.BlobContainerSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.common.StorageSharedKeyCredential;

import hdi.edi.parser.EdiParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileCollectorTest {
    /**
     * Read once from the class path and written into every test source.
     */
    static final String EDI = resource("835-sample.edi");

    @TempDir
    Path tmp;

    /**
     * Reads a class path resource as UTF-8 and is public so that other test classes can reuse it.
     * A missing resource leaves in null, and the resulting exception is wrapped in
     * IllegalStateException.
     */
    public static String resource(String name) {
        try (var in = FileCollectorTest.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses the whole file and counts its payments, which shows the content could be read through
     * the FileInfo.
     */
    static int paymentCount(FileInfo fileInfo) {
        return new EdiParser(fileInfo).parse().payments().size();
    }

    /**
     * Calls findNextFile until it returns null and sorts the names, so the order in which the
     * source lists files does not matter.
     */
    static List<String> drain(FileCollector collector) {
        List<String> names = new ArrayList<>();
        for (FileInfo fi = collector.findNextFile(); fi != null; fi = collector.findNextFile()) {
            names.add(fi.name());
        }
        return names.stream().sorted().toList();
    }

    @Test
    void directoryExplicitListsAndInMemorySources() throws Exception {
        Files.writeString(tmp.resolve("a.edi"), EDI);
        Files.writeString(tmp.resolve("B.EDI"), EDI);
        Files.writeString(tmp.resolve(".hidden.edi"), EDI);
        Files.writeString(tmp.resolve("notes.txt"), "x");
        Files.createDirectory(tmp.resolve("sub"));
        Files.writeString(tmp.resolve("sub/c.edi"), EDI);

        FileSource dir = new FileSource(FileSourceType.FILE_SYSTEM_DIR, tmp.toString()).includePatterns("*.edi");
        // B.EDI matches *.edi, so the pattern ignores case, while .hidden.edi is left out although
        // its name fits. Natural string order puts the uppercase B first.
        assertEquals(List.of("B.EDI", "a.edi"), drain(new FileCollector(dir)));
        // The copy constructor keeps the patterns; recursion adds sub/c.edi, which is reported by
        // its bare name.
        assertEquals(List.of("B.EDI", "a.edi", "c.edi"), drain(new FileCollector(new FileSource(dir).isRecursive(true))));
        assertEquals(2, new FileCollector(dir).readFileInfos().size());
        assertEquals(2, paymentCount(new FileCollector(dir).readFileInfos().get(0)));

        // findRequiredSingleFile needs exactly one match: notes.txt is the only .txt, while zero
        // .csv matches and two .edi matches both throw.
        assertEquals("notes.txt", new FileCollector(new FileSource(dir).includePatterns("*.txt")).findRequiredSingleFile().name());
        assertThrows(IllegalArgumentException.class, () -> new FileCollector(new FileSource(dir).includePatterns("*.csv")).findRequiredSingleFile());
        assertThrows(IllegalArgumentException.class, () -> new FileCollector(dir).findRequiredSingleFile());

        FileSource files = new FileSource().files(List.of(tmp.resolve("a.edi").toFile(), tmp.resolve("sub/c.edi").toFile()));
        // Explicit files are taken as listed, including the one from the subdirectory.
        assertEquals(List.of("a.edi", "c.edi"), drain(new FileCollector(files)));
        // The same content in three in-memory forms: a plain string without a name, a Reader and
        // an InputStream. Two payments each make six.
        FileSource infos = new FileSource().fileInfos(List.of(new FileInfo(EDI), new FileInfo("r.edi", new StringReader(EDI)),
                new FileInfo("s.edi", new ByteArrayInputStream(EDI.getBytes(StandardCharsets.UTF_8)))));
        FileCollector collector = new FileCollector(infos);
        int payments = 0;
        for (FileInfo fi = collector.findNextFile(); fi != null; fi = collector.findNextFile()) {
            payments += paymentCount(fi);
        }
        assertEquals(6, payments);
    }

    @Test
    void sftpServerOnThisMachine() throws Exception {
        // Fresh RSA keys for the server host and the user. The user key is written in OpenSSH
        // format with an empty passphrase into a home .ssh directory under tmp, and known_hosts
        // lists the host key for 127.0.0.1.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair hostKey = generator.generateKeyPair();
        KeyPair userKey = generator.generateKeyPair();
        Path home = Files.createDirectories(tmp.resolve("home/.ssh"));
        try (var out = Files.newOutputStream(home.resolve("id_rsa"))) {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(userKey, "", null, out);
        }
        Files.writeString(home.resolve("known_hosts"), "127.0.0.1 " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
        Path root = Files.createDirectories(tmp.resolve("root/in"));
        // A name containing a space, plus a .txt file that the pattern must leave out.
        Files.writeString(root.resolve("one copy.edi"), EDI);
        Files.writeString(root.resolve("two.txt"), "x");

        // The server accepts the generated user key or the password, serves SFTP, and maps its
        // root to tmp/root, so the remote directory in is tmp/root/in.
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(22);
        server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        server.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, userKey.getPublic()));
        server.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(tmp.resolve("root")));
        // user.home is pointed at the directory holding the .ssh files written above and is
        // restored in finally.
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.resolve("home").toString());
        server.start();
        try {
            FileSource sftp = FileSource.ofSftp("tester", "127.0.0.1", "in").includePatterns("*.edi")
                    .localDir(tmp.resolve("download").toString());
            FileCollector collector = new FileCollector(sftp);
            FileInfo fileInfo = collector.findNextFile();
            assertEquals("one copy.edi", fileInfo.name());
            assertNull(collector.findNextFile());
            assertEquals(2, paymentCount(fileInfo));

            // password login; the wrong key file would be refused
            Files.move(home.resolve("id_rsa"), home.resolve("id_other"));
            // With id_rsa renamed, no key is found under the default name, so this login must
            // succeed with the password set on the copied source.
            FileInfo byPassword = new FileCollector(new FileSource(sftp).password("secret")).findNextFile();
            assertEquals(2, paymentCount(byPassword));
        } finally {
            // stop(true) stops the server at once, and user.home is restored even when an
            // assertion failed.
            server.stop(true);
            System.setProperty("user.home", oldHome);
        }
    }

    /** Needs Azurite on 127.0.0.1:10000, which .ci/run starts. */
    @Test
    void azureBlobContainerInAzurite() {
        String account = "devstoreaccount1";
        String url = "http://127.0.0.1:10000/" + account;
        var key = new StorageSharedKeyCredential(account,
                "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==");
        // System.nanoTime keeps the container name apart from containers left behind by earlier
        // runs.
        String containerName = "edi" + System.nanoTime();
        BlobContainerClient container = new BlobContainerClientBuilder().endpoint(url).containerName(containerName)
                .credential(key).buildClient();
        container.create();
        byte[] edi = EDI.getBytes(StandardCharsets.UTF_8);
        String id = "65a1b2c3d4e5f60718293a4b";
        // Blobs under in/ with both cases of the extension, a .txt that the pattern excludes, and
        // an .edi under out/ that the prefix excludes. two.EDI also gets an id in its metadata.
        container.getBlobClient("in/one.edi").upload(new ByteArrayInputStream(edi), edi.length);
        container.getBlobClient("in/two.EDI").upload(new ByteArrayInputStream(edi), edi.length);
        container.getBlobClient("in/two.EDI").setMetadata(Map.of("id", id));
        container.getBlobClient("in/other.txt").upload(new ByteArrayInputStream(new byte[] {'x'}), 1);
        container.getBlobClient("out/three.edi").upload(new ByteArrayInputStream(edi), edi.length);
        // A container SAS valid for one hour with only read and list rights; the test shows that
        // listing and downloading work with just these.
        String sas = container.generateSas(new BlobServiceSasSignatureValues(OffsetDateTime.now().plusHours(1),
                new BlobContainerSasPermission().setReadPermission(true).setListPermission(true)));

        FileSource source = new FileSource(FileSourceType.AZURE_BLOB, url, containerName).accessToken(sas)
                .prefix("in/").includePatterns("*.edi");
        // Blob names keep their prefix, unlike directory sources, which give bare names.
        assertEquals(List.of("in/one.edi", "in/two.EDI"), drain(new FileCollector(source)));
        List<FileInfo> infos = new FileCollector(source).readFileInfos();
        assertEquals(2, infos.size());
        for (FileInfo fi : infos) {
            assertEquals(2, paymentCount(fi));
        }
        // The blob's id metadata becomes the FileInfo id, and its hex form equals the stored
        // string.
        assertEquals(id, infos.stream().filter(fi -> fi.name().endsWith("two.EDI")).findFirst().get().id().toHexString());
    }
}
