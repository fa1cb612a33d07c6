/*
 * Declares an empty public class that has no members or behavior.
 */
package com.github.norvetec.pocketai

class SystemMetricsModuleExternalSyntheticBackportWithForwarding0
