/*
 * Holds an error code and a label, plus the class name and message of an optional throwable, and
 * renders them as text.
 */
package app.bridge;

public class ErrorInfo {

    private String exceptionName, exceptionMessage, label;
    private int code;
    public ErrorInfo(String label, int errorCode, Throwable t){
        this.label = label;
        this.code = errorCode;
        if (t != null) {
            exceptionName = t.getClass().getName();
            exceptionMessage = t.getMessage();
        }
    }

    public String getExceptionName() {
        return this.exceptionName;
    }

    public int getCode(){
        return code;
    }

    /**
     * Returns the label alone when there is no message, otherwise "label: message", e.g. "Load
     * failed: timeout".
     */
    public String getDescription(){
        return exceptionMessage == null ?
                label :
                String.format("%s: %s", label, exceptionMessage);
    }

    @Override
    public String toString() {
        return String.format("%s %s %s",
                getCode(), getExceptionName(), getDescription());
    }
}
