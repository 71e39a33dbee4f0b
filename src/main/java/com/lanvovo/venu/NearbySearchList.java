package com.lanvovo.venu;

/**
 * "Find a place" from the nearby list: CategorySearchList without extras, which searches by name
 * and "near" text from the stored location, nearest first (an empty name lists the places nearby),
 * opens a place, or adds one / checks in at one typed when there is no hit.
 */
public class NearbySearchList extends CategorySearchList
{
}
