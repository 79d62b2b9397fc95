/*
 * Moves a network between the editor's MeshConfig format and MeshController in both directions. A
 * config is built and exported as JSON, then loaded by MeshController, which is checked for its
 * address, groups, node, subscriptions and app key. The loaded network is edited and written back
 * with toJson, and that JSON is imported into a new MeshConfig. Further checks cover a node entry
 * stripped of its optional fields, which must still save a colour set after loading, and the
 * provisioning blob, whose name field must stay within its fixed width.
 */
package tw.com.jalvibex.meshprovisioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import tw.com.jalvibex.meshprovisioner.transport.Element;
import tw.com.jalvibex.meshprovisioner.transport.MeshModel;
import tw.com.jalvibex.meshprovisioner.transport.ProvisionedMeshNode;
import tw.com.jalvibex.plugin.ModenConfig.ModenConfigActivity;
import tw.com.jalvibex.plugin.node.MeshConfig;

@RunWith(RobolectricTestRunner.class)
public class MeshNetworkFileTest {

    @Test
    public void aNetworkTheEditorExportsLoadsWithNodesGroupsAndSubscriptionsAndSavesBack() {
        // The static activeInstance is set before any MeshConfig is made; the activity is only
        // built, never created or resumed.
        ModenConfigActivity.activeInstance = Robolectric.buildActivity(ModenConfigActivity.class).get();
        MeshConfig config = new MeshConfig();
        config.initialize(true, true);
        // The named group and the created one become the second and third provisioner data entries
        // after loading, after a first entry that packs 0xFFFF.
        config.addGroup("Main switch");
        MeshConfig.Group kitchen = config.createGroup();
        MeshConfig.Node lamp = config.newNode();
        lamp.setName("Lamp");
        lamp.setType(4);
        config.addNode(lamp, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        config.exportTo(out);

        MeshController network = new MeshController(JsonParser.parseString(out.toString()).getAsJsonObject(), "mesh");
        // The network address 0x7777 is not set here; it comes from what exportTo writes.
        assertEquals(0x7777, network.getMeshNetwork().getAddress());
        assertEquals(2, network.getProvisionerDataList().size());
        assertEquals(0xFFFF, network.getProvisionerDataList().get(0).getPackedValue());
        assertEquals(kitchen.getAddress(), network.getProvisionerDataList().get(1).getPackedValue());
        // The lamp is the second loaded node. Model 0x1000 of its first element must list exactly
        // the kitchen group as its subscription.
        ProvisionedMeshNode node = network.getNodes().get(1);
        assertEquals("Lamp", node.getNodeName());
        assertEquals(lamp.getAddress(), node.getUnicastAddress());
        Element element = node.getElements().values().iterator().next();
        MeshModel onOffServer = element.getMeshModels().get(0x1000);
        assertEquals(Collections.singletonList(kitchen.getAddress()), onOffServer.getSubscribedAddresses());
        assertNotNull(network.getAppKey(2));

        node.setNodeName("Hall lamp");
        // Removing the kitchen group's entry leaves one group after re-import, while the node's
        // subscription to that address is still written back.
        network.removeGroup(network.getProvisionerDataList().get(1));
        MeshConfig back = new MeshConfig();
        // importFrom reports success as true; the JSON is re-encoded as UTF-8 bytes to match a
        // file stream.
        assertTrue(back.importFrom(new ByteArrayInputStream(network.toJson().toString().getBytes(StandardCharsets.UTF_8))));
        assertEquals(1, back.getNodes().size());
        // The imported name is compared after trimming, so padding around it does not fail the
        // check.
        assertEquals("Hall lamp", back.getNodes().get(0).getName().trim());
        assertEquals(Collections.singletonList(kitchen.getAddress()), back.getNodes().get(0).getSubscribeAddresses());
        assertEquals(1, back.getGroups().size());

        // a node whose entry lacks the bind fields (a file of another writer) keeps the colour set on it
        JsonObject bare = JsonParser.parseString(out.toString()).getAsJsonObject();
        for (String field : new String[]{"bindStxKey", "bindImageUri", "bindOffImageUri", "transitionTime", "delayTime", "color"}) {
            bare.getAsJsonArray("nodes").get(1).getAsJsonObject().remove(field);
        }
        MeshController loaded = new MeshController(bare, "mesh");
        loaded.getNodes().get(1).setColor(0x123456);
        assertEquals(0x123456, loaded.toJson().getAsJsonArray("nodes").get(1).getAsJsonObject().get("color").getAsInt());

        // a long name fills the blob's 29 name bytes and no more: nothing of it follows the type, address and subscriptions
        lamp.setName("客廳天花板吸頂燈北側靠窗主燈");
        byte[] blob = lamp.toProvisioningBytes(config, false);
        // The bytes before the name are 2, then 16, then 16 per app key, then 16. With two app
        // keys, for example, the name starts at byte 66 and its 29 bytes end at 94.
        int name = 2 + 16 + 16 * config.getAppKeys().size() + 16;
        // The byte right after the 29 name bytes must be the lamp's type 4, so the long name did
        // not run over it.
        assertEquals(4, blob[name + 29]);
        // The offset skips the type byte, the 2-byte address, 2 more bytes and 2 bytes per
        // subscription. The byte found there must be 0.
        assertEquals(0, blob[name + 29 + 1 + 2 + 2 + 2 * lamp.getSubscribeCount()]);
    }
}
