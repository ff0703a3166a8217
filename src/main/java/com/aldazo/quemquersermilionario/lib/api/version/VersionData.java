/*
 * Bean for version data: a nullable version number and a list of VersionImage entries, which
 * starts empty. A separate map collects any extra named properties. The getters return the live
 * list and map, not copies, so callers that change them change this object.
 */
package com.aldazo.quemquersermilionario.lib.api.version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.synotor.api.nodes.version.VersionImage;

public class VersionData {

        private Integer Version;
        private List<VersionImage> Images = new ArrayList<VersionImage>();
        /**
         * Catch-all for extra properties; setAdditionalProperty puts into this map, so a repeated
         * name overwrites its earlier value.
         */
        private Map<String, Object> additionalProperties = new HashMap<String, Object>();

        public Integer getVersion() {
            return Version;
        }

        public void setVersion(Integer Version) {
            this.Version = Version;
        }

        public List<VersionImage> getImages() {
            return Images;
        }

        public void setImages(List<VersionImage> Images) {
            this.Images = Images;
        }

        public Map<String, Object> getAdditionalProperties() {
            return this.additionalProperties;
        }

        public void setAdditionalProperty(String name, Object value) {
            this.additionalProperties.put(name, value);
        }

    }
