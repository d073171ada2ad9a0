package com.dalromex.fonup.features.did;

/**
 * An area in which DID numbers are offered.
 */
public class AreaOffer {
}
