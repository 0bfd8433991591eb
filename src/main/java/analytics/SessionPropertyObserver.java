/*
 * Turns each received SessionProperties frame into a property map, wraps it in a
 * SessionPropertiesEvent and then in a SessionPropertiesFrame, and writes the result through the
 * FrameWriter singleton. A null frame is logged and dropped without being written.
 */
package analytics;

import java.util.Map;

public final class SessionPropertyObserver implements DataObserver {

  @Override
  public final void onReceive(Object frame) {
    SessionProperties sessionPropertiesFrame = (SessionProperties) frame;
    Logger.log(3, "SessionPropertyObserver", "Log session property frame");
    if (frame == null) {
      Logger.log(2, "SessionPropertiesFrame", "Session property data is null, do not send the frame.");
      return;
    }

    Map<String, Map<String, String>> sessionProperties =
        SessionPropertiesFrame.toPropertyMap(sessionPropertiesFrame);
    SessionPropertiesEvent sessionPropertiesEvent =
        new SessionPropertiesEvent(sessionProperties);
    SessionPropertiesFrame frameWriteLogEntry =
        new SessionPropertiesFrame(sessionPropertiesEvent);
    FrameWriter.getInstance().write(frameWriteLogEntry);
  }
}
