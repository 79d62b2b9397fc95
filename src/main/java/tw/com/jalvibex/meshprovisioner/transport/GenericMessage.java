package tw.com.jalvibex.meshprovisioner.transport;

import tw.com.jalvibex.meshprovisioner.ApplicationKey;

/** A message sent with an application key (to a model of the app's network). */
public abstract class GenericMessage extends MeshMessage {

    protected final ApplicationKey appKey;

    protected GenericMessage(ApplicationKey appKey) {
        this.appKey = appKey;
    }

    public ApplicationKey getAppKey() {
        return appKey;
    }
}
