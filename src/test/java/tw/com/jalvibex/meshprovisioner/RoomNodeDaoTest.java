/*
 * Runs one node through NodeDao insert, update and delete, checking the effect of each step with a
 * raw SQL query that looks the node up by uuid in the nodes table.
 */
package tw.com.jalvibex.meshprovisioner;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.jalvibex.meshprovisioner.nodes.NodeDao;
import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;

@RunWith(RobolectricTestRunner.class)
public class RoomNodeDaoTest {

    /**
     * Returns the name in the first matching row, or null when no row matches; try-with-resources
     * closes the cursor on both paths.
     */
    private static String nameInTable(MeshDatabase db, String uuid) {
        try (Cursor c = db.query("SELECT name FROM nodes WHERE uuid = ?", new Object[]{uuid})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void aNodeSavedUpdatedAndDeletedChangesTheNodesTable() {
        MeshDatabase db = MeshDatabase.open(RuntimeEnvironment.getApplication());
        NodeDao dao = db.nodeDao();
        // "0011223344" is the uuid the helper queries by, and 0x0005 is the unicast address. The
        // update must hit the same row, because the query sees the new name.
        ProvisionedMeshNode node = new ProvisionedMeshNode("0011223344", 0x0005);
        node.setNodeName("Lamp");
        dao.insertNode(node);
        assertEquals("Lamp", nameInTable(db, "0011223344"));
        node.setNodeName("Hall lamp");
        dao.updateNode(node);
        assertEquals("Hall lamp", nameInTable(db, "0011223344"));
        dao.deleteNode(node);
        // After the delete no row is left, so the helper returns null.
        assertEquals(null, nameInTable(db, "0011223344"));
    }
}
