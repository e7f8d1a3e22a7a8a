// Stand-in for androidx.lifecycle.MutableLiveData: it holds the last value posted, from any thread, and
// hands it out.
package androidx.lifecycle;

public class MutableLiveData<T> {
    private volatile T value;

    public T getValue() { return value; }

    public void postValue(T value) { this.value = value; }
}
