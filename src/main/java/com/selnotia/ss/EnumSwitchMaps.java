package com.selnotia.ss;

/**
 * Package-private with no members, so only com.selnotia.ss code can reference it.
 */
class EnumSwitchMaps
{
}
