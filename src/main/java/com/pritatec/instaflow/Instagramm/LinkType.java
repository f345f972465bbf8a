/*
 * Enumerates five link kinds: account, publication, tag, geo and VK.
 */
package com.pritatec.instaflow.Instagramm;

public enum LinkType {
    ACCOUNT,
    PUBLICATION,
    TAG,
    GEO,
    VK,
}
