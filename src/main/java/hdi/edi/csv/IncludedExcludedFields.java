/*
 * Builds, per transaction type, the field-name patterns to drop and the per-object field lists to
 * keep when transactions are converted to CSV. getExcludedFields starts from global wildcard
 * patterns, then adds record-type-prefixed names for payment and claim transactions. For claims it
 * also adds the excluded fields MetaMgr reports for the claim and claim-line CSV classes.
 * populateObjectSchemas registers on a ConversionSchema which fields each named nested object
 * contributes. prefixFields turns a comma-separated list into names with a record-type prefix
 * joined on directly.
 */
package hdi.edi.csv;

import hdi.edi.legacyparser.TransactionType;
import hdi.edi.meta.MetaMgr;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class IncludedExcludedFields {

    /**
     * These wildcard patterns apply to every transaction type and are always the first entries of
     * the returned set.
     */
    private static final Set<String> globalExcludedFields = Set.of(
        "*provider*gender*"            // Various gender and birth dates for provider-related
        ,"*provider*BirthDate*"
        ,"*pay*gender*"
        ,"*Pay*BirthDate"
        ,"*pa*taxonomy*"               // Taxonomy info is always combined into one column
        ,"*entityRole*"                // entity roles are superfluous, more specific roles are created for providers
        ,"*taxonomyType*"
        ,"*desc"                       // Do not include any descriptions. By using common standard schema, the sender should know the translations for the codes
        ,"*Categories" 
        ,"*Procedure*Type"             // Always omit procedure type
        ,"*Procedure*Amount"
        ,"*ProcedureModifier*Modifiers"
        ,"*Adj*Reason"                 // Adjustment codes.. never used.
    );

    private static final String billingProvExcludedFields = "EntityType, CommunicationNumber";
    private static final String payerPayeeExcludedFields = "EntityType, TaxId, FirstName, MiddleName";
    private static final String paymentPatSubProvExcludedFields =  "EntityType,AdditionalIds,TaxId,ContactName,CommunicationNumber,Address, ProviderTaxonomy,BirthDate,Gender, contacts"; 
    /**
     * Joined with a comma, so crossover and corrected payer records get both lists; names found in
     * both lists, such as EntityType and TaxId, collapse once prefixed into a set.
     */
    private static final String paymentCrossoverExcludedFields = payerPayeeExcludedFields + "," + paymentPatSubProvExcludedFields;
    private static final String paymentRenderingProvExcludedFields =  "EntityType,TaxId,ContactName,CommunicationNumber, Address, ProviderTaxonomy,BirthDate,Gender"; 

    private static final String codeEntAlwaysExcluded = "EnumName, Type,subType,DescFromClaim, Amount,FormattedCode, OccurrenceDate, occurrenceEndDate, PresentOnAdmissionIndicator, amount, IssuingOrg, StartDate, EndDate, DescFromClaim, fullDesc, ShortDesc, instructionDesc, desc"; 

    private static final String subscriberExcluded = "insurancePlanType, PayerContact*, PayerClaimControlNumber, Contacts, payerPaidAmount, nonCoveredAmount, remainingPatientLiabilityAmount,adjustment*,provider*,AdditionalIds,PayerFirstName, PayerMiddleName,*CommunicationNumber,*ContactName,*ProviderTaxonomy,*EntityType"; 

    /**
     * Patient excludes everything excluded for subscribers, plus identification, payer and group
     * fields.
     */
    private static final String patientExcluded = subscriberExcluded + ",IdentificationType,Identifier,payer*,*taxId, GroupOrPolicyNumber, GroupName,ClaimFilingIndicatorCode ";

    private static final String otherSubExcluded = "insurancePlanType, PayerContact*, Contacts, provider*,AdditionalIds,PayerFirstName, PayerMiddleName,*CommunicationNumber,*ContactName,EntityType,*ProviderTaxonomy,*EntityType,*BirthDate,*Gender,*DeathDate,*Weight,Adjustment*Reason";
    private static final String providerNameFields = "identifier,lastNameOrOrgName,firstName,middleName";
    
    public static Set<String> getExcludedFields(TransactionType transactionType) {
        // A LinkedHashSet keeps insertion order with the global patterns first, and repeated names
        // collapse instead of appearing twice.
        var fields = new LinkedHashSet<>(globalExcludedFields);
        boolean isPayment = (transactionType == TransactionType.PAYMENT);
        // These prefixed names only guard payment record types that the transform mapping may have
        // produced.
        if (isPayment) {
            // Add excluded fields for the payment record types that the transform
            // mapping may have included.
            fields.addAll(prefixFields("Payer", payerPayeeExcludedFields));
            fields.addAll(prefixFields("Payee", payerPayeeExcludedFields));
            fields.addAll(prefixFields("CrossoverCarrier", paymentCrossoverExcludedFields));
            fields.addAll(prefixFields("CorrectedPayer", paymentCrossoverExcludedFields));

            // Sub record types on patient and subscriber
            fields.addAll(prefixFields("Patient", paymentPatSubProvExcludedFields));
            fields.addAll(prefixFields("Subscriber", paymentPatSubProvExcludedFields));
            fields.addAll(prefixFields("CorrectedPatient", paymentPatSubProvExcludedFields));
            fields.addAll(prefixFields("OtherSubscriber", paymentPatSubProvExcludedFields));

            fields.addAll(prefixFields("ServiceProvider", paymentRenderingProvExcludedFields));
        }

        
        // This check is separate from the payment check; if a type satisfied both, both groups of
        // names would be added.
        if (transactionType.isClaim()) {    
            fields.addAll(prefixFields("BillingProvider", billingProvExcludedFields));

            // The prefix joins without a separator, so "insurancePlanType" becomes
            // "SubscriberinsurancePlanType".
            fields.addAll(prefixFields("Subscriber", subscriberExcluded)); // Always remove for now. not needed in common schema

            fields.addAll(prefixFields("OtherSubscriber", otherSubExcluded)); // Always remove for now. not needed in common schema

            fields.addAll(prefixFields("Patient", patientExcluded)); // Always remove for now. not needed in common schema

            // Claim-level fields are requested with a null prefix argument and line-level fields
            // with "Line".
            fields.addAll(MetaMgr.getExcludedFieldsForTransaction(ClaimCsv.class, transactionType, null));
            fields.addAll(MetaMgr.getExcludedFieldsForTransaction(ClaimLineCsv.class, transactionType, "Line"));
        }       

        return fields; 
    }

    /**
     * Shared by the providers passed to addDefaultProviderSchema: identifier, name parts and
     * additional ids, with no address, contacts or taxonomy.
     */
    private static final ObjectConversionSchema DEFAULT_PROVIDER_OBJECT_CONVERSION_SCHEMA = new ObjectConversionSchema(
            "identifier,lastNameOrOrgName,firstName,middleName,additionalIds"
    );

    /**
     * The common registrations come first. For claims, "procedure" is registered a second time
     * afterwards, with descFromClaim added to its fields.
     */
    public static void populateObjectSchemas(ConversionSchema conversionSchema, TransactionType transactionType) {
        
        // Sub record the last one used as the "key" of the parent.
        conversionSchema.addObjectSchema("procedure", "code, modifiers");
        conversionSchema.addObjectSchema("originalProcedure", "code, modifiers");
        conversionSchema.addDefaultEntObjectSchema("modifier", "providerTaxonomy", "drug");

        if (transactionType.isClaim()) {
            conversionSchema.addObjectSchema("procedure", "code, modifiers, descFromClaim");
            
            // These four providers share the default schema; the ordering provider also keeps
            // address and contacts.
            addDefaultProviderSchema(conversionSchema, "referringProvider", "supervisingProvider", "operatingPhysician", "otherOperatingPhysician");
            conversionSchema.addObjectSchema("orderingProvider", "identifier,lastNameOrOrgName,firstName,middleName,additionalIds,address,contacts"); 
            conversionSchema.addObjectSchema("ambulancePickUp", "address");
            conversionSchema.addObjectSchema("ambulanceDropOff", "lastNameOrOrgName,address");
            conversionSchema.addDefaultEntObjectSchema("condition");

            // Institutional claims get facility codes, diagnoses, dated procedures, occurrences
            // and value codes. Every other claim type takes the else branch: a rendering provider
            // with taxonomy, a service facility with contacts, a purchased service provider and
            // diag.
            if (transactionType == TransactionType.INST) {
                conversionSchema.addDefaultEntObjectSchema("facility", "principalDiag", "admittingDiag", "reasonForVisitDiag", 
                        "externalCauseOfInjuryDiag", "drg", "revenueCode");

                conversionSchema.addObjectSchema("otherDiag", "code, presentOnAdmissionIndicator");
                conversionSchema.addObjectSchema("principalProcedure", "code, occurrenceDate");
                conversionSchema.addObjectSchema("otherProcedure", "code, occurrenceDate");
                conversionSchema.addObjectSchema("occurrence", "code, occurrenceDate");
                conversionSchema.addObjectSchema("occurrenceSpan", "code, occurrenceDate, occurrenceEndDate");
                conversionSchema.addObjectSchema("valueInfo", "code, amount");

                // Inst has a different attending provider, just name and id's.
                conversionSchema.addObjectSchema("attendingProvider", 
                    "identifier,lastNameOrOrgName,firstName,middleName,providerTaxonomy,additionalIds"
                );

                // For institutional claims the rendering provider uses the default schema, which
                // has no taxonomy, while the attending provider above keeps it.
                addDefaultProviderSchema(conversionSchema, "renderingProvider");

                // Default Inst schema doesn't include contact info.
                conversionSchema.addObjectSchema("serviceFacility", 
                    "identifier,lastNameOrOrgName,additionalIds,address");

            } else {
                conversionSchema.addObjectSchema("renderingProvider", 
                    "identifier,lastNameOrOrgName,firstName,middleName,providerTaxonomy,additionalIds"
                );

                conversionSchema.addObjectSchema("serviceFacility", 
                    "identifier,lastNameOrOrgName,additionalIds,address,contacts");

                conversionSchema.addObjectSchema("purchasedServiceProvider", "identifier,additionalIds");
                conversionSchema.addDefaultEntObjectSchema("diag");
            }
        }
    }

    /**
     * Registers the same schema instance under every key given; with no keys nothing is
     * registered.
     */
    public static void addDefaultProviderSchema(ConversionSchema conversionSchema, String ... objectKeys) {
        for (String objectKey : objectKeys) {
            conversionSchema.addObjectSchema(objectKey, DEFAULT_PROVIDER_OBJECT_CONVERSION_SCHEMA);
        }
    }

    // Helper functions
    static Set<String> prefixFields(String prefix, String fieldsCommaSeparated) {
        // Splits the comma-separated list with CsvUtils, then prefixes each entry.
        return prefixFields(prefix, CsvUtils.stringListToSet(fieldsCommaSeparated));
    }

    /**
     * Keeps input order and collapses names that end up equal after prefixing.
     */
    static Set<String> prefixFields(String prefix, Collection<String> fields) {
        var prefixedFields = new LinkedHashSet<String>();
        for (var f : fields) {
            prefixedFields.add(prefixField(prefix,f));
        }
        return prefixedFields;
    }

    /**
     * Plain concatenation with no delimiter or case change, so ("Payer", "TaxId") gives
     * "PayerTaxId".
     */
    static String prefixField(String prefix, String field) {
        return prefix + field;
    }
}
