package app.util;

import java.util.Observable;

/** An Observable whose notifyObservers always reaches the observers. */
public class ObservableValue extends Observable {
    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
}
