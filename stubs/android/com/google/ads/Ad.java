// Stand-in for the Google Ads SDK's Ad (ad service not rebuilt here): what an ad listener is
// told about.
package com.google.ads;

public interface Ad {
}
