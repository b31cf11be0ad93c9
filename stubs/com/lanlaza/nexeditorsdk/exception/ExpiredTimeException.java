// Stand-in for the SDK's exception for an asset whose licence time has run out.
package com.lanlaza.nexeditorsdk.exception;

public class ExpiredTimeException extends Exception {
    public ExpiredTimeException(String assetId) {
        super("asset expired: " + assetId);
    }
}
