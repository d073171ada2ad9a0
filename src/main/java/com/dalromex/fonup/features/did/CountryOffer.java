package com.dalromex.fonup.features.did;

/**
 * A country in which DID numbers are offered.
 */
public class CountryOffer {
}
