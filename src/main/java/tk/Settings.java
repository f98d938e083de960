/*
 * Holds process-wide tuning values and the file locations of knowledge-base data, dictionaries,
 * corpora and model parameters as public static fields. None are final, so any code may reassign
 * one at run time and every later reader sees the new value. All paths are relative, so they
 * resolve against the working directory the JVM starts in.
 */
package tk;

public class Settings {

    // If we use word2vec, we need to set the threshold.
    public static double WORD_VEC_THRESHOLD = 0.5;
    // If we calculate the distance between target and predicate
    public static double PREDICATE_DISTANCE_THRESHOLD = 0.0;
    
    /**
     * No range is enforced on any threshold here; whatever value is assigned is used as is.
     */
    public static double INTERESTING_CONCEPT_THRESHOLD = 0.1;
    
    // If we use wordnet, we need to set the threshold.
    public static double WORD_NET_THESHOLD = 0.6;
    
    /**
     * C and TOP_K are plain mutable values with no bounds, so a TOP_K of zero or below is not
     * rejected at this point.
     */
    public static double C = 1.0;
    // calculate the top k predicates between two entities
    public static int TOP_K = 10;
    
    /**
     * LIMIT_LENGTH is a bare integer with no check on its sign or size.
     */
    public static int LIMIT_LENGTH = 8;
    
    /**
     * EPS is a very small constant, 1e-9, kept in one place so every user shares the same value.
     */
    public static double EPS = 1e-9;
    
    /**
     * The raw inputs under kb-data share that directory with derived files such as MENTION_ENTITY
     * and ENTITY_CATEGORIES, so moving kb-data means changing every one of these paths.
     */
    public static String MENTION_ENTITY_RAW = "./kb-data/mention-entity-dictionary";
    public static String MENTION_CONCEPT_RAW = "./kb-data/mention-concept-dictionary";
    public static String ENTITY_ENTITY_RELATION_RAW = "./kb-data/dependencyPath-relations";
    public static String PREDICATE_SENTENCE_IDS = "./kb-data/predicate-sentenceIds";
    public static String ENTITY_WIKIPEDIA_CATEGORIES_RAW = "./kb-data/entity-categories-raw";
    public static String ENTITY_INFOBOX_RAW = "./kb-data/info-box";
    
    /**
     * TOKEN_DICTIONARY and TOKEN_DICTIONARY_OLD name separate files, so both can exist side by
     * side.
     */
    public static String ENTITY_DICTIONARY = "./kb-data/entity-dictionary";
    public static String MENTION_DICTIONARY = "./kb-data/mention-dictionary";
    public static String CATEGORY_DICTIONARY = "./kb-data/category-dictionary";
    public static String CATEGORY_IDF = "./kb-data/domain_idf";
    public static String ENTITY_CATEGORIES = "./kb-data/entity-categories";
    public static String TOKEN_DICTIONARY = "./kb-data/token-dictionary";
    public static String TOKEN_DICTIONARY_OLD = "./kb-data/token2Id-old";

    public static String ENTITY_NETYPE = "./kb-data/entity-neType"; // yago NE type
    public static String ENTITY_TYPE = "./kb-data/entity-Type";     // yago type
    
    /**
     * COUNTRY_DICTIONARY follows the same kb-data prefix as the dictionaries above.
     */
    public static String COUNTRY_DICTIONARY = "./kb-data/countries";
    
    
    /**
     * These paths carry explicit .tsv and .ttl extensions, unlike most entries here, which have
     * none.
     */
    public static String YAGO_TAXONOMY = "./kb-data/yagoTaxonomy.tsv";
    public static String WORDNET_DOMAIN = "./kb-data/bnedWordnetDomains";
    public static String WORDNET_DOMAIN_HIERARCHY = "./kb-data/wordnetDomainHierarchy.ttl";
    
    public static String DOMAINS = "./data/jallelix/domains"; // id, entityId, entity, entity type, domain type, domain, weight
    /**
     * FEATURE_FILE and DEPENDENCY_RELATION_DICTIONARY sit under data/jallelix rather than kb-data.
     */
    public static String FEATURE_FILE = "./data/jallelix/feature-file";
    public static String DEPENDENCY_RELATION_DICTIONARY = "./data/jallelix/relation_id";
    
    /**
     * MENTION_ENTITY differs from MENTION_ENTITY_RAW only by the suffix, so the two names are easy
     * to confuse.
     */
    public static String MENTION_ENTITY = "./kb-data/mention-entity";
    public static String ENTITY_KEYTOKENS = "./kb-data/entity-keytokens";
    public static String ENTITY_KEYENTITIES = "./kb-data/entity-keyentities";
    public static String ENTITY_LINGUISTIC = "./kb-data/entity_ling_features";
    
    /**
     * The yago and Google entries use the data directory, separate from kb-data.
     */
    public static String GENDER_FACTS = "./data/yago/genderFacts";
    public static String YAGO_FACTS = "./data/yago/yagoFacts.tsv";
    public static String YAGO_PREDICATES = "./data/yago/yagoPredicates";
    public static String TK_PREDICATES = "./data/google/predicates";     // for Google Triples predicates
    public static String YAGO_PERSON_IDS = "./data/yago/personIds";
    public static String YAGO_LOCATIONS = "./data/yago/yagoGeonamesEntityIds.tsv";
    public static String YAGO_LOCATION_IDS = "./data/yago/locationIds";
    public static String YAGO_ORG_IDS = "./data/yago/orgIds";
    
    /**
     * The entity-type paths form their own tree; the experiment outputs share the
     * entity-type/experiments subdirectory.
     */
    public static String ENTITY_NETYPE_CORPUS_RAW = "./entity-type/popular.tsv";
    public static String ENTITY_NETYPE_CORPUS = "./entity-type/experiments/corpus.tsv";
    public static String ENTITY_NETYPE_VECTOR = "./entity-type/experiments/entity-vector.tsv";
    public static String ENTITY_NETYPE_MODEL = "./entity-type/experiments/wikine-model";
    public static String ENE_TOKEN_IDF = "./entity-type/experiments/token-idf";
    
    /**
     * ENTITY_FIRST_PARAGRAPH lives in kb-data, while the two type files beside it live in the
     * entity-type tree.
     */
    public static String ENTITY_FIRST_PARAGRAPH = "./kb-data/entity-firstParagraph";
    public static String INFOBOX_TYPE_DICTIONARY = "./entity-type/info-box-type";
    public static String TYPE_HIERARCHY = "./entity-type/infobox/type-hierarchy";
    
    /**
     * Predicate statistics share the kb-data/tklib subdirectory; PREDICATE_UPDATES sits one level
     * higher, directly in kb-data.
     */
    public static String PREDICATE_PREDICATE_SIM = "./kb-data/tklib/predicate-pair-similarity";
    public static String PREDICATE_COUNTER = "./kb-data/tklib/predicate-counter";
    public static String PREDICATE_TYPE_STATISTICS = "./kb-data/tklib/predicate-type-statistics";
    public static String PREDICATE_ENTITY_STATISTICS = "./kb-data/tklib/predicate-entity-statistics";
    public static String PREDICATE_DICTIONARY = "./kb-data/tklib/predicate-dictionary";
    public static String PREDICATE_UPDATES = "./kb-data/predicate-updates";
    
    /**
     * PREDICATE_WORDSENSE uses data/wordnet, while PREDICATE_CLUSTER returns to kb-data/tklib.
     */
    public static String PREDICATE_WORDSENSE = "./data/wordnet/predId2wordsense";
    public static String PREDICATE_CLUSTER = "./kb-data/tklib/predId2cluster";
    
    public static String VERBS = "./data/wordnet/verbs";
    public static String WIKIPEDIA_PREDICATE_RAW = "./kb-data/wikipedia-predicates.raw";
    
    
    
    
    /**
     * BIOGRAPHY_CORPUS sits beside the wikipedia experiments under jallelix-rd/experiments.
     */
    public static String BIOGRAPHY_CORPUS = "./jallelix-rd/experiments/biography-clueweb";
    
    // date set: entity, (prb1, 0, label1), (prb2, 1, label2)
    public static String ROOT_CORPUS = "./jallelix-rd/experiments/wikipedia/";
    
    // used to record the parameters
    public static String PARAMETER_FILE = "./models/parameters";
    /**
     * TRAIN_TEST_INFO spells out the ROOT_CORPUS directory in full rather than building on it, so
     * reassigning ROOT_CORPUS at run time does not move this file.
     */
    public static String TRAIN_TEST_INFO = "./jallelix-rd/experiments/wikipedia/train-test-info";
    /**
     * Parameter files all share the models directory next to PARAMETER_FILE.
     */
    public static String PREDICATE_PARAMETER_FILE = "./models/predicate-parameters";
    public static String RELATION_EXTRACTION_PARAMETER_FILE = "./models/relation-extraction-parameters";

    
    /**
     * The Wikipedia text paths differ only by suffixes such as -full and -full-sentences, so each
     * name maps to its own file.
     */
    public static String PEOPLE_RELATED_NOUNS = "./kb-data/people-related-nouns";
    public static String WIKIPEDIA_PEOPLE_PAGES = "./kb-data/wikipedia-people-pages-text";
    public static String WIKIPEDIA_FULL_PAGES = "./kb-data/wikipedia-full-text";
    public static String WIKIPEDIA_PEOPLE_PAGES_FULL = "./kb-data/wikipedia-people-pages-full";
    public static String WIKIPEDIA_PEOPLE_PAGES_FULL_SENTENCE = "./kb-data/wikipedia-people-pages-full-sentences";
    public static String ANNOTATED_FACTS = "./kb-data/erd-facts";
    
}
