package api;

import java.util.List;
import java.util.Observable;

import model.AccessPointState;

public interface AccessDataStore {
    List<AccessPointState> getAccessPointStates();

    AccessPointState getAccessPointState(String accessPointId);

    Observable getObservable();
}
