/*
 * Version type that can be compared against other ArtifactVersion instances.
 */
package com.synotor.updatechecker;

interface ArtifactVersion extends Comparable<ArtifactVersion> {

}
