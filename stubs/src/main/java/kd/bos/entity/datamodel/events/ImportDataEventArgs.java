// Stand-in for the application platform: a source row was written into the model; a plug-in may still reject it.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class ImportDataEventArgs extends EventObject {
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public ImportDataEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    // rowIndex: entry row the message is about; colIndex is kept in the text only as the platform passes it.
    public void addCancelMessage(int rowIndex, int colIndex, String message) {
        cancelMessages.add("row " + rowIndex + ": " + message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
