/*
 * Message posted on the EventBus: an EachEvent type, an optional string and an optional object
 * payload.
 */
package info.melteria.each;

public class EventBusEvent {
    public String msgString;
    public EachEvent messageType;
    /**
     * The constructor leaves this null; a poster assigns it directly when it needs to send an
     * object.
     */
    public Object objectData;

    public EventBusEvent(EachEvent msgType, String msg) {
        messageType = msgType;
        msgString = msg;
    }
}
