/*
 * Merges conflicting sibling copies of a day's StateHistoryEntity into one. It takes the union of
 * the id sets for each network and the largest version among the siblings. The result keeps the
 * first sibling's historyId; a single sibling is returned as is and an empty collection gives
 * null.
 */
package entities.common;

import com.basho.riak.client.cap.ConflictResolver;
import com.google.common.collect.Lists;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.SocialNetworks;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StateHistoryEntityConflictResolver implements ConflictResolver<StateHistoryEntity> {
    @Override
    public StateHistoryEntity resolve(Collection<StateHistoryEntity> siblings) {
        if (siblings.size() > 1) {
            final Monitor monitor = MonitorFactory.start("DATA: StateHistoryEntityConflictResolver.resolve");
            try {
                List<StateHistoryEntity> stateHistoryEntityList = Lists.newArrayList(siblings);
                Map<String, Set<String>> historyForEachNetwork = new HashMap<>();
                for (SocialNetworks eachNetwork : SocialNetworks.values()) {
                    Set<String> set = new HashSet<>();
                    historyForEachNetwork.put(eachNetwork.name(), set);
                }

                // Starts at zero, so the merged version is never below zero.
                long maxVersion = 0L;
                for (StateHistoryEntity eachSibling : stateHistoryEntityList) {
                    if (eachSibling.getVersion() > maxVersion) {
                        maxVersion = eachSibling.getVersion();
                    }
                    for (String eachKey : eachSibling.getHistoryForEachNetwork().keySet()) {
                        // Each sibling's copied map has only SocialNetworks names as keys, so the
                        // target set exists. Because this is a union, an id added in any sibling
                        // survives: siblings holding {a} and {a,b} under one network merge to
                        // {a,b}.
                        historyForEachNetwork.get(eachKey).addAll(eachSibling.getHistoryForEachNetwork().get(eachKey));
                    }
                }
                // All siblings share one key, so the first sibling's id stands for them all.
                StateHistoryEntity result = new StateHistoryEntity(stateHistoryEntityList.get(0).getHistoryId(), historyForEachNetwork);
                result.setVersion(maxVersion);
                return result;
            } finally {
                monitor.stop();
            }
        } else if (siblings.size() == 1) {
            return siblings.iterator().next();
        } else {
            return null;
        }
    }
}
