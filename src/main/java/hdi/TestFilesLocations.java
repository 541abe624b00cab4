/*
 * Collects fixed file and directory locations used as test inputs and reference data, and offers
 * two helpers that parse an EDI file with the shared parser. Every field is an implicitly public
 * static final constant built once when the interface initializes; building a File touches no
 * disk, so a missing path only shows up when a test opens it. Relative paths resolve against the
 * JVM working directory, so tests must run from the expected project directory. Classes
 * implementing the interface inherit the constants and the default methods.
 */
package hdi;

import hdi.edi.fileinfo.FileInfo;
import hdi.edi.parser.EdiParser;
import hdi.edi.parser.EdiParsingResults;
import hdi.edi.parser.EdiSeg;

import java.io.File;

/**
 * Locations of xml schemas and test files.
 *
 */
public interface TestFilesLocations {

    /**
     * The leading "../" points outside the working directory into a sibling project tree; most
     * claim directories below derive from this base, so changing it moves all of them together.
     */
    String CLAIMS_BASE_DIR = "../clinsight/data_files/claims/in";

    String EDI_277_BASE_DIR = "../clinsight/data_files/277";
    String EDI_278_BASE_DIR = "../clinsight/data_files/278";
    String EDI_271_BASE_DIR = "../clinsight/data_files/271";
    String EDI_834_BASE_DIR = "../clinsight/data_files/834";

    /**
     * Each File(parent, child) joins the parent path and child name, for example
     * "../clinsight/data_files/claims/in" plus "generated".
     */
    File GENERATED_FILES_DIR = new File(CLAIMS_BASE_DIR, "generated");

    File COMPREHENSIVE_TEST_FILES = new File(CLAIMS_BASE_DIR, "comprehensive_test_files");

    String EDI_INST_TEST_FILE_NAME = "837I.02012020.090121.dat";
    File EDI_INST_TEST_FILE = new File(COMPREHENSIVE_TEST_FILES, EDI_INST_TEST_FILE_NAME);
    File EDI_INST_COMPREH_FILE = new File(COMPREHENSIVE_TEST_FILES, "inst_comprehensive.dat");
    File EDI_INST_MULTIPLE_NOTES = new File(COMPREHENSIVE_TEST_FILES, "inst_multiple_notes.dat");

    String EDI_PROF_TEST_FILE_NAME = "prof_comprehensive.dat";
    File EDI_PROF_TEST_FILE = new File(COMPREHENSIVE_TEST_FILES, EDI_PROF_TEST_FILE_NAME);
    /**
     * This is an alias for the same File object as EDI_PROF_TEST_FILE, not a separate path, so
     * both names always refer to the same file.
     */
    File EDI_837P_UT_TEST_FILE = EDI_PROF_TEST_FILE;
    File EDI_DENT_TEST_FILE = new File(COMPREHENSIVE_TEST_FILES, "837d_commercial.dat");

    File HCFA_UB_DIR = new File(CLAIMS_BASE_DIR, "pit_ub_hcfa");
    File HCFA_TEST_FILE = new File(HCFA_UB_DIR, "CCNN-TerminalStatus-HCFA-CCNNC-20190315.txt");

    File INVALID_DIR = new File(CLAIMS_BASE_DIR, "invalid");

    File EXAMPLES_835_D = new File(CLAIMS_BASE_DIR, "examples_835_837d");

    File FILES_WITH_ISSUES_DIR = new File(CLAIMS_BASE_DIR, "files_with_issues");
    /**
     * The child string carries its own subdirectory, so this file sits one level deeper, in a
     * template folder under FILES_WITH_ISSUES_DIR.
     */
    File BAD_DIAG_FILE = new File(FILES_WITH_ISSUES_DIR, "template/inst_bad_prin_diag.dat");
    File BAD_PROC_FILE = new File(FILES_WITH_ISSUES_DIR, "template/inst_bad_proc.dat");
    File INST_BAD_PTP_FILE = new File(FILES_WITH_ISSUES_DIR, "inst_ptp.dat");
    File INST_BAD_MUE_FILE = new File(FILES_WITH_ISSUES_DIR, "mue_test.dat");
    File INVALID_QUALIFIER_FILE = new File(FILES_WITH_ISSUES_DIR, "invalid_qualifier_837p.dat");
    File INVALID_SEGNAME_FILE = new File(FILES_WITH_ISSUES_DIR, "837p_invalid_line.dat");

    File EDI_MULTI_CLAIM_DIR = new File(CLAIMS_BASE_DIR, "multiclaim");
    File EDI_MULTI_CLAIM_FILE = new File(EDI_MULTI_CLAIM_DIR, "837p_multiclaim.dat");
    File EDI_MULTI_PAYMENT_FILE = new File(EDI_MULTI_CLAIM_DIR, "835_multi.dat");
    File EDI_MULTI_TRAN_FILE = new File(EDI_MULTI_CLAIM_DIR, "multi_tran.dat");

    /**
     * This path is written out in full instead of being derived from CLAIMS_BASE_DIR, so it sits
     * under data_files rather than claims/in and does not follow changes to that base.
     */
    File X12_EXAMPLES_835_DIR = new File("../clinsight/data_files/x12examples");

    File EDI_SPEC_EXAMPLES_DIR = new File(CLAIMS_BASE_DIR, "spec_examples");
    File PROF_SPEC_EXAMPLES_DIR = new File(EDI_SPEC_EXAMPLES_DIR, "prof");
    File PROF_SPEC_HOME_INFUSION_FILE = new File(PROF_SPEC_EXAMPLES_DIR, "home-infusion-ndc.dat");
    File PROF_SPEC_COB_FILE = new File(PROF_SPEC_EXAMPLES_DIR, "cob-payera-payerb.dat");
    File PROF_SPEC_COMMERCIAL_FILE = new File(PROF_SPEC_EXAMPLES_DIR, "commercial.dat");
    File PROF_SPEC_RESUB_REPLACEMENT_FILE = new File(PROF_SPEC_EXAMPLES_DIR, "commercial-replacement.dat");
    File PROF_SPEC_AMBULANCE_FILE = new File(PROF_SPEC_EXAMPLES_DIR, "ambulance.dat");

    File EDI_835_TEST_FILE = new File(EDI_SPEC_EXAMPLES_DIR, "payment/835.edi");

    File PAYMENT_UT_DIR = new File(CLAIMS_BASE_DIR, "835_ut");
    String EDI_835_UT_TEST_FILE_NAME = "negotiated_discount.dat";
    File EDI_835_UT_TEST_FILE = new File(PAYMENT_UT_DIR, EDI_835_UT_TEST_FILE_NAME);
    File EDI_835_DOLLARS_SEPARATE_TEST_FILE = new File(EDI_SPEC_EXAMPLES_DIR, "payment/dollars_data_separate.dat");
    File EDI_835_NOT_COVERED_INPATIENT_TEST_FILE = new File(EDI_SPEC_EXAMPLES_DIR, "payment/not_covered_inpatient.dat");
    
    /**
     * Code sets, edit rules and schemas use "./" paths inside the working directory itself, unlike
     * the claim files above.
     */
    String CODE_SETS_BASE_DIR = "./data_files/codesets";
    File DIAG_DIR = new File(CODE_SETS_BASE_DIR, "dx");

    File PROVIDER_TAXONOMY_DIR = new File(CODE_SETS_BASE_DIR, "taxonomy");

    File RBCS_DIR = new File(CODE_SETS_BASE_DIR, "rbcs");
    File RBCS_TAXONOMY_FILE = new File(RBCS_DIR, "2021_RBCS_Taxonomy.csv");

    File CARC_RARC_DIR = new File(CODE_SETS_BASE_DIR, "carc_rarc");

    File PROC_DIR = new File(CODE_SETS_BASE_DIR, "proc");

    File CPT_CODE_SET_FILE = new File(PROC_DIR, "cpt/OPTUM_CPT_BASE_COVERAGE_2021_01.TAB");
    File HCPC_CODE_SET_FILE = new File(PROC_DIR, "hcpcs/HCPC2021_04_CONTR_ANWEB.txt");
    File ICD_PCS_CODE_SET_FILE = new File(PROC_DIR, "icdpcs/icd10pcs_order_2021.txt");
    File ICD9_PCS_CODE_SET_FILE = new File(PROC_DIR, "icdpcs/zCMS32_DESC_LONG_SG.txt");

    File UB_DIR = new File(CODE_SETS_BASE_DIR, "UB");
    File NDC_DIR = new File(CODE_SETS_BASE_DIR, "ndc");
    File NDC_PRODUCT_TEST_FILE = new File(NDC_DIR, "ndc_product_test.txt");
    File OCC_CODE_SET_FILE = new File(UB_DIR, "OPTUM_UB04_OCCURRENCE_DATE_CODES_2020_11.txt");
    File OCC_SPAN_CODE_SET_FILE = new File(UB_DIR, "OPTUM_UB04_OCCURRENCE_SPAN_CODES_2020_11.txt");

    String PROC_RULES_BASE_DIR = "./data_files/codeeditrule";
    File PTP_DIR = new File(PROC_RULES_BASE_DIR, "ptp");
    File PTP_TEST_DIR = new File(PROC_RULES_BASE_DIR, "ptp-test");
    File MUE_DIR = new File(PROC_RULES_BASE_DIR, "mue");
    File AGE_GENDER_DIR = new File(PROC_RULES_BASE_DIR, "age_gender");
    
    /**
     * This file is taken from PTP_TEST_DIR, not PTP_DIR, so it comes from the test subset of those
     * rules.
     */
    File PTP_FILE = new File(PTP_TEST_DIR, "ccipra-v281r0-f1.csv");
    File MUE_FILE = new File(MUE_DIR, "MCR_MUE_PractitionerServices_Eff_04-01-2022.csv");
    File AGE_FILE = new File(AGE_GENDER_DIR, "Age_CY22Q1.csv");
    File GENDER_FILE = new File(AGE_GENDER_DIR, "Gender_CY22Q1.csv");

    File OPEN_EDI_DIR = new File("./schemas");

    File OPEN_EDI_ALL_SCHEMAS_DIR = new File("./schemas_all");

    /**
     * This is kept as a String rather than a File, so callers must build the File themselves.
     */
    String EDI_FILES_DIR = "./data_files/edi-hipaa";
    
    File NCPDP_FILES_DIR = new File(CLAIMS_BASE_DIR, "ncpdp");
    
    File NCPDP_TEST_FILE = new File(NCPDP_FILES_DIR, "b1_ncpdp_test.dat");
    File NCPDP_TELCO_DUR_FILE = new File(NCPDP_FILES_DIR, "b1_telco_durpps.dat");
    File NCPDP_TELCO_COB_FILE = new File(NCPDP_FILES_DIR, "b1_telco_cob.dat");
    
    /**
     * Strict and split mode are both forced on here. Try-with-resources closes the parser when the
     * method exits, both after parse returns and when it throws, so callers never manage the
     * parser's lifetime.
     */
    default EdiParsingResults parseEdi(File file) {
        try (EdiParser parser = new EdiParser(new FileInfo(file)).isStrictMode(true).isSplitMode(true)) {
            return parser.parse();
        }
    }
    
    /**
     * Strict mode is always on here, while the caller chooses split mode, which lets tests compare
     * the segment output with and without splitting.
     */
    default void dumpEDI(File file, boolean isSplitMode) {
        try (EdiParser parser = new EdiParser(new FileInfo(file)).isStrictMode(true).isSplitMode(isSplitMode)) {
            EdiParsingResults results = parser.parse();
            // The formatted segment tree, children included, goes to standard error rather than
            // standard output, and nothing is returned.
            System.err.println(EdiSeg.toFormattedStringWithChildren(results.segs()));
        }
    }
}
