/*
 * Opens the file mesh_network.db through Room and hands out node DAOs built over it. Room finds
 * MeshDatabase_Impl by its name.
 */
package tw.com.jalvibex.meshprovisioner;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import tw.com.jalvibex.meshprovisioner.nodes.NodeDao;
import tw.com.jalvibex.meshprovisioner.nodes.RoomNodeDao;

/** The app's Room database: the `nodes` table of the provisioned nodes. */
public abstract class MeshDatabase extends RoomDatabase {

    public static MeshDatabase open(Context context) {
        // allowMainThreadQueries lets DAO calls run on the UI thread without Room throwing.
        return Room.databaseBuilder(context.getApplicationContext(), MeshDatabase.class, "mesh_network.db")
                .allowMainThreadQueries()
                .build();
    }

    public NodeDao nodeDao() {
        // Each call builds a new RoomNodeDao over this database.
        return new RoomNodeDao(this);
    }
}
