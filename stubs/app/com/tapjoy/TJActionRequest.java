/* Stand-in for the Tapjoy SDK's purchase/reward request handle. */
package com.tapjoy;

public interface TJActionRequest {
}
