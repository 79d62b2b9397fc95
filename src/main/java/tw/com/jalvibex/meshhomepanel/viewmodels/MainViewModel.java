package tw.com.jalvibex.meshhomepanel.viewmodels;

import android.os.Environment;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import tw.com.jalvibex.meshhomepanel.MainActivity;
import tw.com.jalvibex.meshprovisioner.MeshController;
import tw.com.jalvibex.meshprovisioner.transport.MeshMessage;
import tw.com.jalvibex.plugin.utils.MyScanner.ble.MeshBleManager;

/** The home screen's and settings' view of the mesh network. */
public class MainViewModel extends ViewModel {

    private final MeshRepository repository;
    private final MutableLiveData<List<Object>> mixedElements = new MutableLiveData<>();
    private final NetworkName networkName = new NetworkName();
    private MeshBleManager unlinked;
    /**
     * Kept in a field so the very same observer can be removed in onCleared.
     */
    private final Observer<String> networkObserver = name -> reloadNetwork();

    public MainViewModel(MeshRepository repository) {
        this.repository = repository;
        // observeForever has no lifecycle, so only the removal in onCleared stops the repository
        // from reloading into a cleared view model.
        repository.networkLoaded.observeForever(networkObserver);   // an imported network replaces the nodes
        // If networkLoaded already holds a value, observeForever has just run reloadNetwork too.
        // This call covers the case where it holds none.
        reloadNetwork();
    }

    @Override
    protected void onCleared() {
        repository.networkLoaded.removeObserver(networkObserver);
    }

    public MeshRepository getMeshRepository() {
        return repository;
    }

    /** Publishes the loaded network's nodes again (the home screen rebuilds its groups and nodes). */
    public void reloadNetwork() {
        List<Object> elements = new ArrayList<>();
        MeshController controller = repository.getMeshController();
        if (controller != null) {
            elements.addAll(controller.getNodes());
        }
        // postValue, so it may be called from any thread. A new list is built each time, so
        // observers never see this list change in place.
        mixedElements.postValue(elements);
        // Posting itself makes observers reread the name through getName.
        networkName.postValue(networkName);
    }

    /** Closes the proxy link. */
    public void reset() {
        repository.setProxyLink(null);
    }

    /** The proxy connection, for data sent to the connected node itself (firmware, files); while there is none, a link not yet up (MTU not agreed). */
    public MeshBleManager getConnection() {
        MeshBleManager link = repository.getProxyLink();
        // Built once, on first need, and kept even after a proxy link appears.
        if (link == null && unlinked == null) unlinked = new MeshBleManager(MainActivity.getAppContext());
        return link != null ? link : unlinked;
    }

    public LiveData<List<Object>> getMixedElements() {
        return mixedElements;
    }

    public LiveData<MeshMessage> getMessages() {
        return repository.messages;
    }

    public LiveData<Boolean> getConnectionState() {
        return repository.connectionState;
    }

    public LiveData<Void> getSyncEvent() {
        return repository.syncEvent;
    }

    public LiveData<String> getNetworkLoaded() {
        return repository.networkLoaded;
    }

    public LiveData<String> getNetworkState() {
        return repository.networkState;
    }

    public NetworkName getNetworkName() {
        return networkName;
    }

    public void exportToStream(String dir, OutputStream out) {
        repository.exportToStream(dir, out);
    }

    /** Exports to Documents/STX_MeshPanel/<network name>.stx, where no document picker is. */
    public void exportNetworkLegacy() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "STX_MeshPanel");
        // A failed mkdirs shows up as the FileNotFoundException below, which is only logged.
        dir.mkdirs();
        try {
            // exportToStream closes this stream when the export completes.
            OutputStream out = new FileOutputStream(new File(dir, repository.getNetworkName() + ".stx"));
            repository.exportToStream(dir.getPath(), out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** The network's name, observed by the settings screen. */
    public class NetworkName extends MutableLiveData<NetworkName> {
        public String getName() {
            return repository.getNetworkName();
        }

        public void setName(String name) {
            repository.setNetworkName(name);
            // Posts itself so the settings screen rereads the name.
            postValue(this);
        }
    }
}
