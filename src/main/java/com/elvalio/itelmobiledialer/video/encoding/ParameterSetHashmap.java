/*
 * Maps RecordingParameters to H264ParameterSets through a HashMap wrapped in a Serializable class.
 * Lookups rely on the key's equals and hashCode, get returns null for an absent key, and put
 * replaces the entry for an equal key.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import com.elvalio.itelmobiledialer.video.stream.RecordingParameters;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public class ParameterSetHashmap implements Serializable {
    private static final long serialVersionUID = 1L;
    private HashMap<RecordingParameters, H264ParameterSets> hashMap;

    public ParameterSetHashmap() {
        hashMap = new HashMap<RecordingParameters, H264ParameterSets>();
    }

    public H264ParameterSets get(RecordingParameters rp) {
        return hashMap.get(rp);
    }

    public Set<RecordingParameters> keySet() {
        return hashMap.keySet();
    }

    public void put(RecordingParameters rp, H264ParameterSets parameterSet) {
        hashMap.put(rp, parameterSet);
    }
}
