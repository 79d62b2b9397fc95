/*
 * Writes to the stored provisioned nodes, each call taking a whole node. MeshDatabase.nodeDao
 * hands out RoomNodeDao as the implementation.
 */
package tw.com.jalvibex.meshprovisioner.nodes;

import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;

public interface NodeDao {
    void insertNode(ProvisionedMeshNode node);

    void updateNode(ProvisionedMeshNode node);

    void deleteNode(ProvisionedMeshNode node);
}
