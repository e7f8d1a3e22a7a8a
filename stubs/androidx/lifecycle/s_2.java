// Stand-in for the minified androidx MutableLiveData (androidx.lifecycle.s_2): it holds the last
// value set, from any thread, and hands it out.
package androidx.lifecycle;

public class s_2<T> {
    private volatile T value;

    // getValue
    public T f() { return value; }

    // the same, as Kotlin's value property reads it
    public T getValue() { return value; }

    // setValue / postValue
    public void l(T value) { this.value = value; }
}
