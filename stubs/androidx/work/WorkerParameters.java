// Stand-in for androidx.work.WorkerParameters: what a worker is started with, here its input data.
package androidx.work;

public final class WorkerParameters {

    final Data inputData;

    public WorkerParameters(Data inputData) {
        this.inputData = inputData;
    }
}
