// Stand-in for the AdMob mediation adapter class: only its name is used, as the key for the
// network extras of an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
