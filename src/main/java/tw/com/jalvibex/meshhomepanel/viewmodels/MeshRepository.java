package tw.com.jalvibex.meshhomepanel.viewmodels;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshprovisioner.MeshController;
import tw.com.jalvibex.meshprovisioner.MeshDatabase;
import tw.com.jalvibex.meshprovisioner.transport.MeshMessage;
import tw.com.jalvibex.meshprovisioner.transport.ProxyFrame;
import tw.com.jalvibex.plugin.utils.MyScanner.ble.MeshBleManager;

/**
 * The app's one mesh network and its link: imports the network from mesh.json, exports it as the
 * password zip of mesh.json (.stx), keeps its nodes in the Room database, sends messages over
 * the proxy link and hands on the messages that come back.
 */
public class MeshRepository {

    /** The password of the .stx exports (a zip of mesh.json), for their writers and readers. */
    public static final String ZIP_PASSWORD = "ZIP_PASSWORD_PLACEHOLDER";

    private final Context context;
    private MeshDatabase database;
    private MeshController meshController;
    private String directory;
    private MeshBleManager proxyLink;

    final MutableLiveData<MeshMessage> messages = new MutableLiveData<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    final MutableLiveData<Boolean> connectionState = new MutableLiveData<>();
    final MutableLiveData<Void> syncEvent = new MutableLiveData<>();
    final MutableLiveData<String> networkLoaded = new MutableLiveData<>();
    final MutableLiveData<String> networkState = new MutableLiveData<>();

    public MeshRepository(Context context) {
        // The application context, since the repository lives as long as the application does.
        this.context = context.getApplicationContext();
        // Runs on the constructing thread, including the file and zip work.
        loadNetwork();
    }

    /** Loads the network last imported (mesh.json in the app's files), or else the empty network of the assets. */
    private void loadNetwork() {
        File dir = context.getExternalFilesDir(null);
        File json = new File(dir, "mesh.json");
        try {
            // First run: the empty network of the assets becomes the stored mesh.json, and from
            // then on it is loaded like an imported one.
            if (!json.exists()) {
                extractEmptyNetwork(dir);
            }
            // importFromUri reports every failure as IllegalArgumentException, which is caught
            // below.
            importFromUri(dir.getPath(), Uri.fromFile(json));
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            resetMeshNetwork();   // an unreadable mesh.json: the empty network, as before any import
            // Same directory importFromUri would have set, so later writes still go to the app's
            // files.
            setDirectory(dir.getPath());
        }
    }

    /** Writes the empty network of the assets (empty_network.stx) as dir/mesh.json. */
    private void extractEmptyNetwork(File dir) throws IOException {
        // A fixed cache name. It is deleted once extracted.
        File zip = new File(context.getCacheDir(), "mesh.zip");
        try (InputStream in = context.getAssets().open("empty_network.stx");
             OutputStream out = new FileOutputStream(zip)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        // Writes every entry of the asset zip into dir and overwrites what is there. The zip must
        // hold mesh.json.
        new ZipFile(zip, ZIP_PASSWORD.toCharArray()).extractAll(dir.getPath());
        zip.delete();
    }

    public MeshController getMeshController() {
        return meshController;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /** Loads the network from a mesh.json; dir is where it is written back. */
    public void importFromUri(String dir, Uri uri) {
        // Set before parsing, so it changes even when the import fails.
        setDirectory(dir);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // The file name without .json, e.g. ".../home.json" gives "home".
            String name = new File(uri.getPath()).getName().replaceFirst("\\.json$", "");
            // Assigned only after the whole document parsed, so a malformed file leaves the
            // previous network loaded.
            meshController = new MeshController(json, name);
            // Opened on the first import and reused afterwards.
            if (database == null) database = MeshDatabase.open(context);
            // Cleared before setNodeDao writes the new nodes, so the table holds only this
            // network's nodes.
            database.clearAllTables();
            meshController.setNodeDao(database.nodeDao());
            networkLoaded.postValue(meshController.getNetworkName());
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("not a mesh network: " + uri, e);
        }
    }

    /** Replaces the loaded network with the empty network of the assets, as a new home starts. */
    public void resetMeshNetwork() {
        // A separate cache directory, so the stored mesh.json in the app's files is left as it is.
        File dir = new File(context.getCacheDir(), "empty_network");
        try {
            extractEmptyNetwork(dir);
            try (InputStream in = new FileInputStream(new File(dir, "mesh.json"))) {
                meshController = new MeshController(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject(), "mesh");
            }
        } catch (IOException e) {
            throw new IllegalStateException("the empty network of the assets is unreadable", e);
        }
        // Before the first import the database is not open yet, and the nodes reach the table only
        // on a later setNodeDao.
        if (database != null) {
            database.clearAllTables();
            meshController.setNodeDao(database.nodeDao());
        }
    }

    public String getNetworkName() {
        // "" while no network is loaded.
        return meshController == null ? "" : meshController.getNetworkName();
    }

    public void setNetworkName(String name) {
        if (meshController != null) meshController.setNetworkName(name);
    }

    /** Writes the network to dir/mesh.json and its password zip (the .stx form) to out. */
    public void exportToStream(String dir, OutputStream out) {
        try {
            File json = new File(dir, "mesh.json");
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(json), StandardCharsets.UTF_8)) {
                // toJson writes the current nodes and groups into the loaded document itself.
                writer.write(meshController.toJson().toString());
            }
            File zip = new File(dir, "mesh.zip");
            // Deleted first, since zip4j's addFile adds to an existing archive instead of
            // replacing it.
            if (zip.exists()) zip.delete();
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptFiles(true);
            // Zip standard (ZipCrypto) encryption with ZIP_PASSWORD.
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            new ZipFile(zip, ZIP_PASSWORD.toCharArray()).addFile(json, parameters);
            try (InputStream in = new FileInputStream(zip)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
            // The caller's stream is closed here on success. After an IOException it is left open.
            out.close();
            zip.delete();
            // Posted only after the whole zip was copied out.
            networkState.postValue(meshController.getNetworkName());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The proxy connection: where frames go out (null when there is none). */
    public void setProxyLink(MeshBleManager proxyLink) {
        this.proxyLink = proxyLink;
        // setValue, so this must be called on the main thread.
        connectionState.setValue(proxyLink != null);
    }

    public MeshBleManager getProxyLink() {
        return proxyLink;
    }

    /** The proxy connection is ready for messages. */
    public void onLinkReady() {
        // A Void event: postValue(null) still notifies observers each time.
        syncEvent.postValue(null);
    }

    public void sendMeshMessage(int dst, MeshMessage message) {
        if (proxyLink == null || meshController == null) {
            throw new IllegalArgumentException("no proxy connection");
        }
        // The provisioner's unicast address, or 0x7777 when its UUID is not among the nodes.
        int src = meshController.getMeshNetwork().getAddress();
        // The addresses are set on the message before it is encoded.
        message.setAddresses(src, dst);
        proxyLink.writePacket(ProxyFrame.encode(src, dst, message));
    }

    /**
     * A frame that came in over the proxy link: each message is handed on (postValue would keep only
     * the last of a burst); a shorter one is the connected node's own answer (firmware update, file
     * transfer), which goes where the config editor's link data goes, to the vendor data.
     */
    public void onProxyData(byte[] frame) {
        MeshMessage message = ProxyFrame.decode(frame);
        // The frame array itself, not a copy, is posted, so the caller must not refill it.
        if (message != null) mainThread.post(() -> messages.setValue(message));
        else if (frame != null && frame.length < 5) mainThread.post(() -> MainActivity.nodeController.vendorLive.setValue(frame));
    }
}
