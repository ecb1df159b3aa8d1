// Stand-in for the unavailable PostOffice dialog library: the look a mail is shown with.
package com.r0adkll.postoffice.model;

public enum Design {
    MATERIAL_LIGHT
}
