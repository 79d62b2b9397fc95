/*
 * Defines how provisioned mesh node lists are saved and later looked up per mesh UUID.
 */
package tw.com.jalvibex.meshprovisioner.nodes;

import java.util.List;

import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;

public interface NodeListDao {
    void saveNodes(List<ProvisionedMeshNode> nodes);
    List<ProvisionedMeshNode> getNodes(String meshUUID);
}
