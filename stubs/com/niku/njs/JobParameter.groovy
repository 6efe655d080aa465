/*
 * Stand-in for the Clarity server's job parameter: a name, a raw value and a data type.
 */
package com.niku.njs

class JobParameter {
    final String name
    final String rawValue
    final String type

    JobParameter(String name, String rawValue, String type) {
        this.name = name
        this.rawValue = rawValue
        this.type = type
    }
}
