/*
 * Merges the MAIN score found in each network's context bundle into one MAIN score. The scores go
 * into a fixed two-slot array ordered by network. They are folded so that the second slot only
 * fills the headroom the first leaves below RANGE. The result then passes through applyPenalty
 * with a smaller factor when only one network is supplied.
 */
package calculator;

import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import constants.Contexts;
import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.common.Level3DNAAccountEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnaScoreCalculator {

    private static final Logger logger = LoggerFactory.getLogger(DnaScoreCalculator.class);
    private static final int RANGE = 100;

    private static final Map<String, Integer> networkOrder = new HashMap<>();

    static {
        networkOrder.put(SocialNetworks.Vkontakte.name(), 0);
        networkOrder.put(SocialNetworks.Facebook.name(), 1);
    }

    public static Set<ContextVO> calculateDnaScores(Map<String, Level3DNAAccountEntity.ContextBundle> contextBundleMap) {
        Monitor monitor = MonitorFactory.start("DATA: DnaScoreCalculator.calculateDnaScores");
        try {

            // A network with no MAIN context keeps its 0.0 placeholder, which adds nothing in the
            // fold below.
            ContextVO contextVoInOrderArray[] = {new ContextVO(Contexts.MAIN.name(), 0.0), new ContextVO(Contexts.MAIN.name(), 0.0)};

            if (contextBundleMap.isEmpty())
                return new HashSet<>();

            double penalty = 1.0;
            // The map is non-empty at this point, so this means exactly one network: a lone
            // network gets factor 0.25 and two networks get 1.0.
            boolean enablePenalty = contextBundleMap.values().size() <= 1;
            if (enablePenalty)
                penalty = 0.25;

            logger.debug("penalty will be : " + penalty);

            for (String eachNetwork : contextBundleMap.keySet()) {
                Level3DNAAccountEntity.ContextBundle eachContextBundle = contextBundleMap.get(eachNetwork);
                Set<ContextVO> eachContextSet = eachContextBundle.getContexts();

                for (ContextVO eachContext : eachContextSet) {

                    if (eachContext.getContextName().equals(Contexts.MAIN.name())) {
                        // Each key reaching here must be one of the two names in networkOrder. If
                        // a bundle holds several MAIN contexts, the last one iterated wins.
                        int networkOrderIndex = networkOrder.get(eachNetwork);
                        contextVoInOrderArray[networkOrderIndex] = eachContext;
                    }

                }
            }

            double finalScore = 0;


            for (int i = 0; i < contextVoInOrderArray.length; i++) {
                if (i == 0) {
                    finalScore += contextVoInOrderArray[i].getScore();
                } else {
                    // Each later score only fills the remaining gap to RANGE: with 60 then 50, the
                    // result is 60 + (40/100)*50 = 80, so scores within 0..100 stay within 0..100.
                    finalScore = finalScore + ((RANGE - finalScore) / RANGE) * contextVoInOrderArray[i].getScore();
                }

            }


            ContextVO mainContext = new ContextVO(Contexts.MAIN.name(), finalScore);
            mainContext = mainContext.applyPenalty(penalty);

            Set<ContextVO> finalDnaContextSet = new HashSet<>();
            finalDnaContextSet.add(mainContext);

            return finalDnaContextSet;

        } finally {
            monitor.stop();
        }
    }
}
