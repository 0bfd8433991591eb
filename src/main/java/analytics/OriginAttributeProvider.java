/*
 * Data provider for OriginAttribute values, built with the name "OriginAttributeProvider"; its
 * behaviour comes from DataProvider.
 */
package analytics;

import java.util.HashMap;

public final class OriginAttributeProvider extends DataProvider<OriginAttribute> {

  public OriginAttributeProvider() {
    super("OriginAttributeProvider");
    new HashMap<>();
  }
}
