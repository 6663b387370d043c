package unnamed;

/**
 * This class has no fields. Its output depends only on the argument and on the inherited
 * isCountrySelected check, and each call builds a new string, so callers share no state.
 */
public class CountryOptions extends CountryFieldBase {


    // Builds the HTML <option> list of countries, marking the one matching the given code as selected.
    public static String buildCountryOptions(final String selected) {
        // The caller's selected value is only ever passed to isCountrySelected and is never
        // appended, so the markup is made only of the literals below. Codes and labels are written
        // out unescaped, so a new code must not contain a double quote and a new label must not
        // contain a less-than sign.
        final StringBuilder sb = new StringBuilder();
        // The value attribute is what the form submits and what isCountrySelected compares
        // against. Changing a code here means records saved with the old code no longer preselect
        // anything. The selected attribute is an HTML boolean attribute, so its presence alone
        // marks the option, and the " selected" text inside its quotes is never read. The spaces
        // around each label sit in element text and are not part of the submitted value.
        sb.append("<option value=\"AL\"   ").append(isCountrySelected(selected, "AL") ? " selected=\" selected\" " : "").
                append(" > Albania </option>");
        // Each code appears once in this list. If two entries shared a code, both would get the
        // selected attribute, and a single-choice select would then show the later of the two.
        sb.append("<option value=\"DZ\"   ").append(isCountrySelected(selected, "DZ") ? " selected=\" selected\" " : "").
                append(" > Algeria </option>");
        sb.append("<option value=\"AS\"   ").append(isCountrySelected(selected, "AS") ? " selected=\" selected\" " : "").
                append(" > American Samoa </option>");
        sb.append("<option value=\"AD\"   ").append(isCountrySelected(selected, "AD") ? " selected=\" selected\" " : "").
                append(" > Andorra </option>");
        sb.append("<option value=\"AO\"   ").append(isCountrySelected(selected, "AO") ? " selected=\" selected\" " : "").
                append(" > Angola </option>");
        sb.append("<option value=\"AI\"   ").append(isCountrySelected(selected, "AI") ? " selected=\" selected\" " : "").
                append(" > Anguilla </option>");
        sb.append("<option value=\"AQ\"   ").append(isCountrySelected(selected, "AQ") ? " selected=\" selected\" " : "").
                append(" > Antarctica </option>");
        sb.append("<option value=\"AG\"   ").append(isCountrySelected(selected, "AG") ? " selected=\" selected\" " : "").
                append(" > Antigua And Barbuda </option>");
        sb.append("<option value=\"AR\"   ").append(isCountrySelected(selected, "AR") ? " selected=\" selected\" " : "").
                append(" > Argentina </option>");
        sb.append("<option value=\"AM\"   ").append(isCountrySelected(selected, "AM") ? " selected=\" selected\" " : "").
                append(" > Armenia </option>");
        sb.append("<option value=\"AW\"   ").append(isCountrySelected(selected, "AW") ? " selected=\" selected\" " : "").
                append(" > Aruba </option>");
        sb.append("<option value=\"AU\"   ").append(isCountrySelected(selected, "AU") ? " selected=\" selected\" " : "").
                append(" > Australia </option>");
        sb.append("<option value=\"AT\"   ").append(isCountrySelected(selected, "AT") ? " selected=\" selected\" " : "").
                append(" > Austria </option>");
        sb.append("<option value=\"AZ\"   ").append(isCountrySelected(selected, "AZ") ? " selected=\" selected\" " : "").
                append(" > Azerbaijan </option>");
        sb.append("<option value=\"BS\"   ").append(isCountrySelected(selected, "BS") ? " selected=\" selected\" " : "").
                append(" > Bahamas </option>");
        sb.append("<option value=\"BH\"   ").append(isCountrySelected(selected, "BH") ? " selected=\" selected\" " : "").
                append(" > Bahrain </option>");
        sb.append("<option value=\"BD\"   ").append(isCountrySelected(selected, "BD") ? " selected=\" selected\" " : "").
                append(" > Bangladesh </option>");
        sb.append("<option value=\"BB\"   ").append(isCountrySelected(selected, "BB") ? " selected=\" selected\" " : "").
                append(" > Barbados </option>");
        sb.append("<option value=\"BY\"   ").append(isCountrySelected(selected, "BY") ? " selected=\" selected\" " : "").
                append(" > Belarus </option>");
        sb.append("<option value=\"BE\"   ").append(isCountrySelected(selected, "BE") ? " selected=\" selected\" " : "").
                append(" > Belgium </option>");
        sb.append("<option value=\"BZ\"   ").append(isCountrySelected(selected, "BZ") ? " selected=\" selected\" " : "").
                append(" > Belize </option>");
        sb.append("<option value=\"BJ\"   ").append(isCountrySelected(selected, "BJ") ? " selected=\" selected\" " : "").
                append(" > Benin </option>");
        sb.append("<option value=\"BM\"   ").append(isCountrySelected(selected, "BM") ? " selected=\" selected\" " : "").
                append(" > Bermuda </option>");
        sb.append("<option value=\"BT\"   ").append(isCountrySelected(selected, "BT") ? " selected=\" selected\" " : "").
                append(" > Bhutan </option>");
        sb.append("<option value=\"BO\"   ").append(isCountrySelected(selected, "BO") ? " selected=\" selected\" " : "").
                append(" > Bolivia </option>");
        sb.append("<option value=\"BA\"   ").append(isCountrySelected(selected, "BA") ? " selected=\" selected\" " : "").
                append(" > Bosnia And Herzegowina </option>");
        sb.append("<option value=\"BW\"   ").append(isCountrySelected(selected, "BW") ? " selected=\" selected\" " : "").
                append(" > Botswana </option>");
        sb.append("<option value=\"BV\"   ").append(isCountrySelected(selected, "BV") ? " selected=\" selected\" " : "").
                append(" > Bouvet Island </option>");
        sb.append("<option value=\"BR\"   ").append(isCountrySelected(selected, "BR") ? " selected=\" selected\" " : "").
                append(" > Brazil </option>");
        sb.append("<option value=\"IO\"   ").append(isCountrySelected(selected, "IO") ? " selected=\" selected\" " : "").
                append(" > British Indian Ocean Territory </option>");
        sb.append("<option value=\"BN\"   ").append(isCountrySelected(selected, "BN") ? " selected=\" selected\" " : "").
                append(" > Brunei Darussalam </option>");
        sb.append("<option value=\"BG\"   ").append(isCountrySelected(selected, "BG") ? " selected=\" selected\" " : "").
                append(" > Bulgaria </option>");
        sb.append("<option value=\"BF\"   ").append(isCountrySelected(selected, "BF") ? " selected=\" selected\" " : "").
                append(" > Burkina Faso </option>");
        sb.append("<option value=\"BI\"   ").append(isCountrySelected(selected, "BI") ? " selected=\" selected\" " : "").
                append(" > Burundi </option>");
        sb.append("<option value=\"KH\"   ").append(isCountrySelected(selected, "KH") ? " selected=\" selected\" " : "").
                append(" > Cambodia </option>");
        sb.append("<option value=\"CM\"   ").append(isCountrySelected(selected, "CM") ? " selected=\" selected\" " : "").
                append(" > Cameroon </option>");
        sb.append("<option value=\"CA\"   ").append(isCountrySelected(selected, "CA") ? " selected=\" selected\" " : "").
                append(" > Canada </option>");
        sb.append("<option value=\"CV\"   ").append(isCountrySelected(selected, "CV") ? " selected=\" selected\" " : "").
                append(" > Cape Verde </option>");
        sb.append("<option value=\"KY\"   ").append(isCountrySelected(selected, "KY") ? " selected=\" selected\" " : "").
                append(" > Cayman Islands </option>");
        sb.append("<option value=\"CF\"   ").append(isCountrySelected(selected, "CF") ? " selected=\" selected\" " : "").
                append(" > Central African Republic static </option>");
        sb.append("<option value=\"TD\"   ").append(isCountrySelected(selected, "TD") ? " selected=\" selected\" " : "").
                append(" > Chad </option>");
        sb.append("<option value=\"CL\"   ").append(isCountrySelected(selected, "CL") ? " selected=\" selected\" " : "").
                append(" > Chile </option>");
        sb.append("<option value=\"CN\"   ").append(isCountrySelected(selected, "CN") ? " selected=\" selected\" " : "").
                append(" > China </option>");
        sb.append("<option value=\"CX\"   ").append(isCountrySelected(selected, "CX") ? " selected=\" selected\" " : "").
                append(" > Christmas Island </option>");
        sb.append("<option value=\"CC\"   ").append(isCountrySelected(selected, "CC") ? " selected=\" selected\" " : "").
                append(" > Cocos (Keeling) Islands </option>");
        sb.append("<option value=\"CO\"   ").append(isCountrySelected(selected, "CO") ? " selected=\" selected\" " : "").
                append(" > Columbia </option>");
        sb.append("<option value=\"KM\"   ").append(isCountrySelected(selected, "KM") ? " selected=\" selected\" " : "").
                append(" > Comoros </option>");
        sb.append("<option value=\"CG\"   ").append(isCountrySelected(selected, "CG") ? " selected=\" selected\" " : "").
                append(" > Congo </option>");
        sb.append("<option value=\"CK\"   ").append(isCountrySelected(selected, "CK") ? " selected=\" selected\" " : "").
                append(" > Cook Islands </option>");
        sb.append("<option value=\"CR\"   ").append(isCountrySelected(selected, "CR") ? " selected=\" selected\" " : "").
                append(" > Costa Rica </option>");
        // The apostrophe here is in element text, not in the double-quoted value attribute, so it
        // does not end the attribute and needs no escaping.
        sb.append("<option value=\"CI\"   ").append(isCountrySelected(selected, "CI") ? " selected=\" selected\" " : "").
                append(" > Cote D'Ivoire </option>");
        sb.append("<option value=\"HR\"   ").append(isCountrySelected(selected, "HR") ? " selected=\" selected\" " : "").
                append(" > Croatia </option>");
        sb.append("<option value=\"CU\"   ").append(isCountrySelected(selected, "CU") ? " selected=\" selected\" " : "").
                append(" > Cuba </option>");
        sb.append("<option value=\"CY\"   ").append(isCountrySelected(selected, "CY") ? " selected=\" selected\" " : "").
                append(" > Cyprus </option>");
        sb.append("<option value=\"CZ\"   ").append(isCountrySelected(selected, "CZ") ? " selected=\" selected\" " : "").
                append(" > Czech Republic static </option>");
        // Denmark - Ecuador
        sb.append("<option value=\"DK\"   ").append(isCountrySelected(selected, "DK") ? " selected=\" selected\" " : "").
                append(" > Denmark </option>");
        sb.append("<option value=\"DJ\"   ").append(isCountrySelected(selected, "DJ") ? " selected=\" selected\" " : "").
                append(" > Djibouti </option>");
        sb.append("<option value=\"DM\"   ").append(isCountrySelected(selected, "DM") ? " selected=\" selected\" " : "").
                append(" > Dominica </option>");
        sb.append("<option value=\"DO\"   ").append(isCountrySelected(selected, "DO") ? " selected=\" selected\" " : "").
                append(" > Dominican Republic static </option>");
        sb.append("<option value=\"TP\"   ").append(isCountrySelected(selected, "TP") ? " selected=\" selected\" " : "").
                append(" > East Timor </option>");
        sb.append("<option value=\"EC\"   ").append(isCountrySelected(selected, "EC") ? " selected=\" selected\" " : "").
                append(" > Ecuador </option>");
        sb.append("<option value=\"EG\"   ").append(isCountrySelected(selected, "EG") ? " selected=\" selected\" " : "").
                append(" > Egypt </option>");
        sb.append("<option value=\"GQ\"   ").append(isCountrySelected(selected, "GQ") ? " selected=\" selected\" " : "").
                append(" > Equatorial Guinea </option>");
        sb.append("<option value=\"ER\"   ").append(isCountrySelected(selected, "ER") ? " selected=\" selected\" " : "").
                append(" > Eritrea </option>");
        sb.append("<option value=\"EE\"   ").append(isCountrySelected(selected, "EE") ? " selected=\" selected\" " : "").
                append(" > Estonia </option>");
        sb.append("<option value=\"ET\"   ").append(isCountrySelected(selected, "ET") ? " selected=\" selected\" " : "").
                append(" > Ethiopia </option>");
        sb.append("<option value=\"FK\"   ").append(isCountrySelected(selected, "FK") ? " selected=\" selected\" " : "").
                append(" > Falkland Islands </option>");
        sb.append("<option value=\"FO\"   ").append(isCountrySelected(selected, "FO") ? " selected=\" selected\" " : "").
                append(" > Faroe Islands </option>");
        sb.append("<option value=\"FJ\"   ").append(isCountrySelected(selected, "FJ") ? " selected=\" selected\" " : "").
                append(" > Fiji </option>");
        sb.append("<option value=\"FI\"   ").append(isCountrySelected(selected, "FI") ? " selected=\" selected\" " : "").
                append(" > Finland </option>");
        sb.append("<option value=\"FR\"   ").append(isCountrySelected(selected, "FR") ? " selected=\" selected\" " : "").
                append(" > France </option>");
        // France and this entry are separate options with different codes, FR and FX. A stored
        // value marks whichever option's code isCountrySelected matches.
        sb.append("<option value=\"FX\"   ").append(isCountrySelected(selected, "FX") ? " selected=\" selected\" " : "").
                append(" > France, Metropolitan </option>");
        sb.append("<option value=\"GF\"   ").append(isCountrySelected(selected, "GF") ? " selected=\" selected\" " : "").
                append(" > French Guiana </option>");
        sb.append("<option value=\"PF\"   ").append(isCountrySelected(selected, "PF") ? " selected=\" selected\" " : "").
                append(" > French Polynesia </option>");
        sb.append("<option value=\"TF\"   ").append(isCountrySelected(selected, "TF") ? " selected=\" selected\" " : "").
                append(" > French Southern Territories </option>");
        sb.append("<option value=\"GA\"   ").append(isCountrySelected(selected, "GA") ? " selected=\" selected\" " : "").
                append(" > Gabon </option>");
        sb.append("<option value=\"GM\"   ").append(isCountrySelected(selected, "GM") ? " selected=\" selected\" " : "").
                append(" > Gambia </option>");
        sb.append("<option value=\"GE\"   ").append(isCountrySelected(selected, "GE") ? " selected=\" selected\" " : "").
                append(" > Georgia </option>");
        sb.append("<option value=\"DE\"   ").append(isCountrySelected(selected, "DE") ? " selected=\" selected\" " : "").
                append(" > Germany </option>");
        sb.append("<option value=\"GH\"   ").append(isCountrySelected(selected, "GH") ? " selected=\" selected\" " : "").
                append(" > Ghana </option>");
        sb.append("<option value=\"GI\"   ").append(isCountrySelected(selected, "GI") ? " selected=\" selected\" " : "").
                append(" > Gibralter </option>");
        sb.append("<option value=\"GR\"   ").append(isCountrySelected(selected, "GR") ? " selected=\" selected\" " : "").
                append(" > Greece </option>");
        sb.append("<option value=\"GL\"   ").append(isCountrySelected(selected, "GL") ? " selected=\" selected\" " : "").
                append(" > Greenland </option>");
        sb.append("<option value=\"GD\"   ").append(isCountrySelected(selected, "GD") ? " selected=\" selected\" " : "").
                append(" > Grenada </option>");
        sb.append("<option value=\"GP\"   ").append(isCountrySelected(selected, "GP") ? " selected=\" selected\" " : "").
                append(" > Guadeloupe </option>");
        sb.append("<option value=\"GU\"   ").append(isCountrySelected(selected, "GU") ? " selected=\" selected\" " : "").
                append(" > Guam </option>");
        sb.append("<option value=\"GT\"   ").append(isCountrySelected(selected, "GT") ? " selected=\" selected\" " : "").
                append(" > Guatemala </option>");
        sb.append("<option value=\"GN\"   ").append(isCountrySelected(selected, "GN") ? " selected=\" selected\" " : "").
                append(" > Guinea </option>");
        sb.append("<option value=\"GW\"   ").append(isCountrySelected(selected, "GW") ? " selected=\" selected\" " : "").
                append(" > Guinea-Bissau </option>");
        sb.append("<option value=\"GY\"   ").append(isCountrySelected(selected, "GY") ? " selected=\" selected\" " : "").
                append(" > Guyana </option>");
        sb.append("<option value=\"HT\"   ").append(isCountrySelected(selected, "HT") ? " selected=\" selected\" " : "").
                append(" > Haiti </option>");
        sb.append("<option value=\"HM\"   ").append(isCountrySelected(selected, "HM") ? " selected=\" selected\" " : "").
                append(" > Heard And Mc Donald Islands </option>");
        sb.append("<option value=\"HN\"   ").append(isCountrySelected(selected, "HN") ? " selected=\" selected\" " : "").
                append(" > Honduras </option>");
        sb.append("<option value=\"HK\"   ").append(isCountrySelected(selected, "HK") ? " selected=\" selected\" " : "").
                append(" > Hong Kong </option>");
        sb.append("<option value=\"HU\"   ").append(isCountrySelected(selected, "HU") ? " selected=\" selected\" " : "").
                append(" > Hungary </option>");
        sb.append("<option value=\"IS\"   ").append(isCountrySelected(selected, "IS") ? " selected=\" selected\" " : "").
                append(" > Iceland </option>");
        sb.append("<option value=\"IN\"   ").append(isCountrySelected(selected, "IN") ? " selected=\" selected\" " : "").
                append(" > India </option>");
        sb.append("<option value=\"ID\"   ").append(isCountrySelected(selected, "ID") ? " selected=\" selected\" " : "").
                append(" > Indonesia </option>");
        // Iran - Italy
        sb.append("<option value=\"IR\"   ").append(isCountrySelected(selected, "IR") ? " selected=\" selected\" " : "").
                append(" > Iran </option>");
        sb.append("<option value=\"IQ\"   ").append(isCountrySelected(selected, "IQ") ? " selected=\" selected\" " : "").
                append(" > Iraq </option>");
        sb.append("<option value=\"IE\"   ").append(isCountrySelected(selected, "IE") ? " selected=\" selected\" " : "").
                append(" > Ireland </option>");
        sb.append("<option value=\"IL\"   ").append(isCountrySelected(selected, "IL") ? " selected=\" selected\" " : "").
                append(" > Israel </option>");
        sb.append("<option value=\"IT\"   ").append(isCountrySelected(selected, "IT") ? " selected=\" selected\" " : "").
                append(" > Italy </option>");
        // Jamaica - Kiribati
        sb.append("<option value=\"JM\"   ").append(isCountrySelected(selected, "JM") ? " selected=\" selected\" " : "").
                append(" > Jamaica </option>");
        sb.append("<option value=\"JP\"   ").append(isCountrySelected(selected, "JP") ? " selected=\" selected\" " : "").
                append(" > Japan </option>");
        sb.append("<option value=\"JO\"   ").append(isCountrySelected(selected, "JO") ? " selected=\" selected\" " : "").
                append(" > Jordan </option>");
        sb.append("<option value=\"KZ\"   ").append(isCountrySelected(selected, "KZ") ? " selected=\" selected\" " : "").
                append(" > Kazakhstan </option>");
        sb.append("<option value=\"KE\"   ").append(isCountrySelected(selected, "KE") ? " selected=\" selected\" " : "").
                append(" > Kenya </option>");
        sb.append("<option value=\"KI\"   ").append(isCountrySelected(selected, "KI") ? " selected=\" selected\" " : "").
                append(" > Kiribati </option>");
        sb.append("<option value=\"KW\"   ").append(isCountrySelected(selected, "KW") ? " selected=\" selected\" " : "").
                append(" > Kuwait </option>");
        sb.append("<option value=\"KG\"   ").append(isCountrySelected(selected, "KG") ? " selected=\" selected\" " : "").
                append(" > Kyrgyzstan </option>");
        // The apostrophe is inside element text, so it cannot end the double-quoted value
        // attribute.
        sb.append("<option value=\"LA\"   ").append(isCountrySelected(selected, "LA") ? " selected=\" selected\" " : "").
                append(" > Lao People's Republic static </option>");
        sb.append("<option value=\"LV\"   ").append(isCountrySelected(selected, "LV") ? " selected=\" selected\" " : "").
                append(" > Latvia </option>");
        sb.append("<option value=\"LB\"   ").append(isCountrySelected(selected, "LB") ? " selected=\" selected\" " : "").
                append(" > Lebanon </option>");
        sb.append("<option value=\"LS\"   ").append(isCountrySelected(selected, "LS") ? " selected=\" selected\" " : "").
                append(" > Lesotho </option>");
        sb.append("<option value=\"LR\"   ").append(isCountrySelected(selected, "LR") ? " selected=\" selected\" " : "").
                append(" > Liberia </option>");
        sb.append("<option value=\"LY\"   ").append(isCountrySelected(selected, "LY") ? " selected=\" selected\" " : "").
                append(" > Libyan Arab Jamahiriya </option>");
        sb.append("<option value=\"LI\"   ").append(isCountrySelected(selected, "LI") ? " selected=\" selected\" " : "").
                append(" > Liechtenstein </option>");
        sb.append("<option value=\"LT\"   ").append(isCountrySelected(selected, "LT") ? " selected=\" selected\" " : "").
                append(" > Lithuania </option>");
        sb.append("<option value=\"LU\"   ").append(isCountrySelected(selected, "LU") ? " selected=\" selected\" " : "").
                append(" > Luxembourg </option>");
        sb.append("<option value=\"MO\"   ").append(isCountrySelected(selected, "MO") ? " selected=\" selected\" " : "").
                append(" > Macau </option>");
        sb.append("<option value=\"MK\"   ").append(isCountrySelected(selected, "MK") ? " selected=\" selected\" " : "").
                append(" > Macedonia </option>");
        sb.append("<option value=\"MG\"   ").append(isCountrySelected(selected, "MG") ? " selected=\" selected\" " : "").
                append(" > Madagascar </option>");
        sb.append("<option value=\"MW\"   ").append(isCountrySelected(selected, "MW") ? " selected=\" selected\" " : "").
                append(" > Malawi </option>");
        sb.append("<option value=\"MY\"   ").append(isCountrySelected(selected, "MY") ? " selected=\" selected\" " : "").
                append(" > Malaysia </option>");
        sb.append("<option value=\"MV\"   ").append(isCountrySelected(selected, "MV") ? " selected=\" selected\" " : "").
                append(" > Maldives </option>");
        sb.append("<option value=\"ML\"   ").append(isCountrySelected(selected, "ML") ? " selected=\" selected\" " : "").
                append(" > Mali </option>");
        sb.append("<option value=\"MT\"   ").append(isCountrySelected(selected, "MT") ? " selected=\" selected\" " : "").
                append(" > Malta </option>");
        sb.append("<option value=\"MH\"   ").append(isCountrySelected(selected, "MH") ? " selected=\" selected\" " : "").
                append(" > Marshall Islands </option>");
        sb.append("<option value=\"MQ\"   ").append(isCountrySelected(selected, "MQ") ? " selected=\" selected\" " : "").
                append(" > Martinique </option>");
        sb.append("<option value=\"MR\"   ").append(isCountrySelected(selected, "MR") ? " selected=\" selected\" " : "").
                append(" > Mauritania </option>");
        sb.append("<option value=\"MU\"   ").append(isCountrySelected(selected, "MU") ? " selected=\" selected\" " : "").
                append(" > Mauritius </option>");
        sb.append("<option value=\"YT\"   ").append(isCountrySelected(selected, "YT") ? " selected=\" selected\" " : "").
                append(" > Mayotte </option>");
        sb.append("<option value=\"MX\"   ").append(isCountrySelected(selected, "MX") ? " selected=\" selected\" " : "").
                append(" > Mexico </option>");
        sb.append("<option value=\"FM\"   ").append(isCountrySelected(selected, "FM") ? " selected=\" selected\" " : "").
                append(" > Micronesia </option>");
        sb.append("<option value=\"MD\"   ").append(isCountrySelected(selected, "MD") ? " selected=\" selected\" " : "").
                append(" > Moldova </option>");
        sb.append("<option value=\"MC\"   ").append(isCountrySelected(selected, "MC") ? " selected=\" selected\" " : "").
                append(" > Monaco </option>");
        sb.append("<option value=\"MN\"   ").append(isCountrySelected(selected, "MN") ? " selected=\" selected\" " : "").
                append(" > Mongolia </option>");
        sb.append("<option value=\"MS\"   ").append(isCountrySelected(selected, "MS") ? " selected=\" selected\" " : "").
                append(" > Montserrat </option>");
        sb.append("<option value=\"MA\"   ").append(isCountrySelected(selected, "MA") ? " selected=\" selected\" " : "").
                append(" > Morocco </option>");
        sb.append("<option value=\"MZ\"   ").append(isCountrySelected(selected, "MZ") ? " selected=\" selected\" " : "").
                append(" > Mozambique </option>");
        sb.append("<option value=\"MM\"   ").append(isCountrySelected(selected, "MM") ? " selected=\" selected\" " : "").
                append(" > Myanmar </option>");
        sb.append("<option value=\"NA\"   ").append(isCountrySelected(selected, "NA") ? " selected=\" selected\" " : "").
                append(" > Namibia </option>");
        sb.append("<option value=\"NX\"   ").append(isCountrySelected(selected, "NX") ? " selected=\" selected\" " : "").
                append(" > Nauru </option>");
        sb.append("<option value=\"NP\"   ").append(isCountrySelected(selected, "NP") ? " selected=\" selected\" " : "").
                append(" > Nepal </option>");
        sb.append("<option value=\"NL\"   ").append(isCountrySelected(selected, "NL") ? " selected=\" selected\" " : "").
                append(" > Netherlands </option>");
        sb.append("<option value=\"AN\"   ").append(isCountrySelected(selected, "AN") ? " selected=\" selected\" " : "").
                append(" > Netherlands Antilles </option>");
        sb.append("<option value=\"NC\"   ").append(isCountrySelected(selected, "NC") ? " selected=\" selected\" " : "").
                append(" > New Caledonia </option>");
        sb.append("<option value=\"NZ\"   ").append(isCountrySelected(selected, "NZ") ? " selected=\" selected\" " : "").
                append(" > New Zealand </option>");
        sb.append("<option value=\"NI\"   ").append(isCountrySelected(selected, "NI") ? " selected=\" selected\" " : "").
                append(" > Nicaragua </option>");
        sb.append("<option value=\"NE\"   ").append(isCountrySelected(selected, "NE") ? " selected=\" selected\" " : "").
                append(" > Niger </option>");
        sb.append("<option value=\"NG\"   ").append(isCountrySelected(selected, "NG") ? " selected=\" selected\" " : "").
                append(" > Nigeria </option>");
        sb.append("<option value=\"NU\"   ").append(isCountrySelected(selected, "NU") ? " selected=\" selected\" " : "").
                append(" > Niue </option>");
        sb.append("<option value=\"NF\"   ").append(isCountrySelected(selected, "NF") ? " selected=\" selected\" " : "").
                append(" > Norfolk Island </option>");
        // The parentheses and apostrophe are in element text only. The code, KP, is the only part
        // that is submitted or compared.
        sb.append("<option value=\"KP\"   ").append(isCountrySelected(selected, "KP") ? " selected=\" selected\" " : "").
                append(" > North Korea (People's Rep. Of Korea) </option>");
        sb.append("<option value=\"MP\"   ").append(isCountrySelected(selected, "MP") ? " selected=\" selected\" " : "").
                append(" > Northern Mariana Islands </option>");
        sb.append("<option value=\"NO\"   ").append(isCountrySelected(selected, "NO") ? " selected=\" selected\" " : "").
                append(" > Norway </option>");
        sb.append("<option value=\"OM\"   ").append(isCountrySelected(selected, "OM") ? " selected=\" selected\" " : "").
                append(" > Oman </option>");
        // Pakistan - Puerto Rico
        sb.append("<option value=\"PK\"   ").append(isCountrySelected(selected, "PK") ? " selected=\" selected\" " : "").
                append(" > Pakistan </option>");
        sb.append("<option value=\"PW\"   ").append(isCountrySelected(selected, "PW") ? " selected=\" selected\" " : "").
                append(" > Palau </option>");
        sb.append("<option value=\"PA\"   ").append(isCountrySelected(selected, "PA") ? " selected=\" selected\" " : "").
                append(" > Panama </option>");
        sb.append("<option value=\"PG\"   ").append(isCountrySelected(selected, "PG") ? " selected=\" selected\" " : "").
                append(" > Papua New Guinea </option>");
        sb.append("<option value=\"PY\"   ").append(isCountrySelected(selected, "PY") ? " selected=\" selected\" " : "").
                append(" > Paraguay </option>");
        sb.append("<option value=\"PE\"   ").append(isCountrySelected(selected, "PE") ? " selected=\" selected\" " : "").
                append(" > Peru </option>");
        sb.append("<option value=\"PH\"   ").append(isCountrySelected(selected, "PH") ? " selected=\" selected\" " : "").
                append(" > Philippines </option>");
        sb.append("<option value=\"PN\"   ").append(isCountrySelected(selected, "PN") ? " selected=\" selected\" " : "").
                append(" > Pitcairn </option>");
        sb.append("<option value=\"PL\"   ").append(isCountrySelected(selected, "PL") ? " selected=\" selected\" " : "").
                append(" > Poland </option>");
        sb.append("<option value=\"PT\"   ").append(isCountrySelected(selected, "PT") ? " selected=\" selected\" " : "").
                append(" > Portugal </option>");
        sb.append("<option value=\"PR\"   ").append(isCountrySelected(selected, "PR") ? " selected=\" selected\" " : "").
                append(" > Puerto Rico </option>");
        // Qatar - Rwanda
        sb.append("<option value=\"QA\"   ").append(isCountrySelected(selected, "QA") ? " selected=\" selected\" " : "").
                append(" > Qatar </option>");
        sb.append("<option value=\"RE\"   ").append(isCountrySelected(selected, "RE") ? " selected=\" selected\" " : "").
                append(" > Reunion </option>");
        sb.append("<option value=\"RO\"   ").append(isCountrySelected(selected, "RO") ? " selected=\" selected\" " : "").
                append(" > Romania </option>");
        sb.append("<option value=\"RU\"   ").append(isCountrySelected(selected, "RU") ? " selected=\" selected\" " : "").
                append(" > Russian Federation </option>");
        sb.append("<option value=\"RW\"   ").append(isCountrySelected(selected, "RW") ? " selected=\" selected\" " : "").
                append(" > Rwanda </option>");
        // Saint Kitts and Nevis - Suriname
        sb.append("<option value=\"KN\"   ").append(isCountrySelected(selected, "KN") ? " selected=\" selected\" " : "").
                append(" > Saint Kitts and Nevis </option>");
        sb.append("<option value=\"LC\"   ").append(isCountrySelected(selected, "LC") ? " selected=\" selected\" " : "").
                append(" > Saint Lucia </option>");
        sb.append("<option value=\"VC\"   ").append(isCountrySelected(selected, "VC") ? " selected=\" selected\" " : "").
                append(" > Saint Vincent And The Grenadines </option>");
        sb.append("<option value=\"WS\"   ").append(isCountrySelected(selected, "WS") ? " selected=\" selected\" " : "").
                append(" > Samoa </option>");
        sb.append("<option value=\"SM\"   ").append(isCountrySelected(selected, "SM") ? " selected=\" selected\" " : "").
                append(" > San Marino </option>");
        sb.append("<option value=\"ST\"   ").append(isCountrySelected(selected, "ST") ? " selected=\" selected\" " : "").
                append(" > Sao Tome And Principe </option>");
        sb.append("<option value=\"SA\"   ").append(isCountrySelected(selected, "SA") ? " selected=\" selected\" " : "").
                append(" > Saudi Arabia </option>");
        sb.append("<option value=\"SN\"   ").append(isCountrySelected(selected, "SN") ? " selected=\" selected\" " : "").
                append(" > Senegal </option>");
        sb.append("<option value=\"SC\"   ").append(isCountrySelected(selected, "SC") ? " selected=\" selected\" " : "").
                append(" > Seychelles </option>");
        sb.append("<option value=\"SL\"   ").append(isCountrySelected(selected, "SL") ? " selected=\" selected\" " : "").
                append(" > Sierra Leone </option>");
        sb.append("<option value=\"SG\"   ").append(isCountrySelected(selected, "SG") ? " selected=\" selected\" " : "").
                append(" > Singapore </option>");
        sb.append("<option value=\"SK\"   ").append(isCountrySelected(selected, "SK") ? " selected=\" selected\" " : "").
                append(" > Slovakia </option>");
        sb.append("<option value=\"SI\"   ").append(isCountrySelected(selected, "SI") ? " selected=\" selected\" " : "").
                append(" > Slovenia </option>");
        sb.append("<option value=\"SB\"   ").append(isCountrySelected(selected, "SB") ? " selected=\" selected\" " : "").
                append(" > Solomon Islands </option>");
        sb.append("<option value=\"SO\"   ").append(isCountrySelected(selected, "SO") ? " selected=\" selected\" " : "").
                append(" > Somalia </option>");
        sb.append("<option value=\"ZA\"   ").append(isCountrySelected(selected, "ZA") ? " selected=\" selected\" " : "").
                append(" > South Africa </option>");
        sb.append("<option value=\"GS\"   ").append(isCountrySelected(selected, "GS") ? " selected=\" selected\" " : "").
                append(" > South Georgia And Sth Sandwich Islands </option>");
        // Only the code, KR, takes part in matching. The label text is display only and can change
        // without affecting stored values.
        sb.append("<option value=\"KR\"   ").append(isCountrySelected(selected, "KR") ? " selected=\" selected\" " : "").
                append(" > South Korea (Republic static Of Korea) </option>");
        sb.append("<option value=\"ES\"   ").append(isCountrySelected(selected, "ES") ? " selected=\" selected\" " : "").
                append(" > Spain </option>");
        sb.append("<option value=\"LK\"   ").append(isCountrySelected(selected, "LK") ? " selected=\" selected\" " : "").
                append(" > Sri Lanka </option>");
        sb.append("<option value=\"SH\"   ").append(isCountrySelected(selected, "SH") ? " selected=\" selected\" " : "").
                append(" > St Helena </option>");
        sb.append("<option value=\"PM\"   ").append(isCountrySelected(selected, "PM") ? " selected=\" selected\" " : "").
                append(" > St Pierre and Miquelon </option>");
        sb.append("<option value=\"SU\"   ").append(isCountrySelected(selected, "SU") ? " selected=\" selected\" " : "").
                append(" > Sudan </option>");
        sb.append("<option value=\"SR\"   ").append(isCountrySelected(selected, "SR") ? " selected=\" selected\" " : "").
                append(" > Suriname </option>");
        sb.append("<option value=\"SJ\"   ").append(isCountrySelected(selected, "SJ") ? " selected=\" selected\" " : "").
                append(" > Svalbard And Jan Mayen Islands </option>");
        sb.append("<option value=\"SZ\"   ").append(isCountrySelected(selected, "SZ") ? " selected=\" selected\" " : "").
                append(" > Swaziland </option>");
        sb.append("<option value=\"SE\"   ").append(isCountrySelected(selected, "SE") ? " selected=\" selected\" " : "").
                append(" > Sweden </option>");
        sb.append("<option value=\"CH\"   ").append(isCountrySelected(selected, "CH") ? " selected=\" selected\" " : "").
                append(" > Switzerland </option>");
        sb.append("<option value=\"SY\"   ").append(isCountrySelected(selected, "SY") ? " selected=\" selected\" " : "").
                append(" > Syrian Arab Republic static </option>");
        sb.append("<option value=\"TW\"   ").append(isCountrySelected(selected, "TW") ? " selected=\" selected\" " : "").
                append(" > Taiwan </option>");
        sb.append("<option value=\"TJ\"   ").append(isCountrySelected(selected, "TJ") ? " selected=\" selected\" " : "").
                append(" > Tajikistan </option>");
        sb.append("<option value=\"TZ\"   ").append(isCountrySelected(selected, "TZ") ? " selected=\" selected\" " : "").
                append(" > Tanzania </option>");
        sb.append("<option value=\"TH\"   ").append(isCountrySelected(selected, "TH") ? " selected=\" selected\" " : "").
                append(" > Thailand </option>");
        sb.append("<option value=\"TG\"   ").append(isCountrySelected(selected, "TG") ? " selected=\" selected\" " : "").
                append(" > Togo </option>");
        sb.append("<option value=\"TK\"   ").append(isCountrySelected(selected, "TK") ? " selected=\" selected\" " : "").
                append(" > Tokelau </option>");
        sb.append("<option value=\"TO\"   ").append(isCountrySelected(selected, "TO") ? " selected=\" selected\" " : "").
                append(" > Tonga </option>");
        sb.append("<option value=\"TT\"   ").append(isCountrySelected(selected, "TT") ? " selected=\" selected\" " : "").
                append(" > Trinidad And Tobago </option>");
        sb.append("<option value=\"TN\"   ").append(isCountrySelected(selected, "TN") ? " selected=\" selected\" " : "").
                append(" > Tunisia </option>");
        sb.append("<option value=\"TR\"   ").append(isCountrySelected(selected, "TR") ? " selected=\" selected\" " : "").
                append(" > Turkey </option>");
        sb.append("<option value=\"TM\"   ").append(isCountrySelected(selected, "TM") ? " selected=\" selected\" " : "").
                append(" > Turkmenistan </option>");
        sb.append("<option value=\"TC\"   ").append(isCountrySelected(selected, "TC") ? " selected=\" selected\" " : "").
                append(" > Turks And Caicos Islands </option>");
        sb.append("<option value=\"TV\"   ").append(isCountrySelected(selected, "TV") ? " selected=\" selected\" " : "").
                append(" > Tuvalu </option>");
        sb.append("<option value=\"UG\"   ").append(isCountrySelected(selected, "UG") ? " selected=\" selected\" " : "").
                append(" > Uganda </option>");
        sb.append("<option value=\"UA\"   ").append(isCountrySelected(selected, "UA") ? " selected=\" selected\" " : "").
                append(" > Ukraine </option>");
        sb.append("<option value=\"AE\"   ").append(isCountrySelected(selected, "AE") ? " selected=\" selected\" " : "").
                append(" > United Arab Emirates </option>");
        sb.append("<option value=\"GB\"   ").append(isCountrySelected(selected, "GB") ? " selected=\" selected\" " : "").
                append(" > United Kingdom </option>");
        sb.append("<option value=\"US\"   ").append(isCountrySelected(selected, "US") ? " selected=\" selected\" " : "").
                append(" > United States </option>");
        sb.append("<option value=\"UM\"   ").append(isCountrySelected(selected, "UM") ? " selected=\" selected\" " : "").
                append(" > United States Minor Outlying Islands </option>");
        sb.append("<option value=\"UY\"   ").append(isCountrySelected(selected, "UY") ? " selected=\" selected\" " : "").
                append(" > Uruguay </option>");
        sb.append("<option value=\"UZ\"   ").append(isCountrySelected(selected, "UZ") ? " selected=\" selected\" " : "").
                append(" > Uzbekistan </option>");
        sb.append("<option value=\"VU\"   ").append(isCountrySelected(selected, "VU") ? " selected=\" selected\" " : "").
                append(" > Vanuatu </option>");
        sb.append("<option value=\"VA\"   ").append(isCountrySelected(selected, "VA") ? " selected=\" selected\" " : "").
                append(" > Vatican City State </option>");
        sb.append("<option value=\"VE\"   ").append(isCountrySelected(selected, "VE") ? " selected=\" selected\" " : "").
                append(" > Venezuela </option>");
        sb.append("<option value=\"VN\"   ").append(isCountrySelected(selected, "VN") ? " selected=\" selected\" " : "").
                append(" > Viet Nam </option>");
        sb.append("<option value=\"VG\"   ").append(isCountrySelected(selected, "VG") ? " selected=\" selected\" " : "").
                append(" > Virgin Islands (British) </option>");
        sb.append("<option value=\"VI\"   ").append(isCountrySelected(selected, "VI") ? " selected=\" selected\" " : "").
                append(" > Virgin Islands (U.S.) </option>");
        sb.append("<option value=\"WF\"   ").append(isCountrySelected(selected, "WF") ? " selected=\" selected\" " : "").
                append(" > Wallis And Futuna Islands </option>");
        sb.append("<option value=\"EH\"   ").append(isCountrySelected(selected, "EH") ? " selected=\" selected\" " : "").
                append(" > Western Sahara </option>");
        // Yemen to Zimbabwe
        sb.append("<option value=\"YE\"   ").append(isCountrySelected(selected, "YE") ? " selected=\" selected\" " : "").
                append(" > Yemen </option>");
        sb.append("<option value=\"ZR\"   ").append(isCountrySelected(selected, "ZR") ? " selected=\" selected\" " : "").
                append(" > Zaire </option>");
        sb.append("<option value=\"ZM\"   ").append(isCountrySelected(selected, "ZM") ? " selected=\" selected\" " : "").
                append(" > Zambia </option>");
        sb.append("<option value=\"ZW\"   ").append(isCountrySelected(selected, "ZW") ? " selected=\" selected\" " : "").
                append(" > Zimbabwe </option>");
        // Scotland
        sb.append("<option value=\"SD\"   ").append(isCountrySelected(selected, "SD") ? " selected=\" selected\" " : "").
                append(" > Scotland </option>");
        // Rep of ireland
        sb.append("<option value=\"RI\"   ").append(isCountrySelected(selected, "RI") ? " selected=\" selected\" " : "").
                append(" > Republic static of Ireland </option>");
        // Northern Ireland
        sb.append("<option value=\"NR\"   ").append(isCountrySelected(selected, "NR") ? " selected=\" selected\" " : "").
                append(" > Northern Ireland </option>");
        //Yugoslavia
        sb.append("<option value=\"YU\"   ").append(isCountrySelected(selected, "YU") ? " selected=\" selected\" " : "").
                append(" > Yugoslavia </option>");
        // From Scotland onward, entries follow Zimbabwe instead of sitting in their alphabetical
        // place. The browser lists options in the order they are appended, so moving a line moves
        // its entry in the dropdown without changing its code.
        sb.append("<option value=\"SV\"   ").append(isCountrySelected(selected, "SV") ? " selected=\" selected\" " : "").
                append(" > El Salvador </option>");
        sb.append("<option value=\"AF\"   ").append(isCountrySelected(selected, "AF") ? " selected=\" selected\" " : "").
                append(" > Afghanistan </option>");
        sb.append("<option value=\"IM\"   ").append(isCountrySelected(selected, "IM") ? " selected=\" selected\" " : "").
                append(" > Isle of Man </option>");
        sb.append("<option value=\"IW\"   ").append(isCountrySelected(selected, "IW") ? " selected=\" selected\" " : "").
                append(" > Isle of Wight </option>");
        sb.append("<option value=\"JE\"   ").append(isCountrySelected(selected, "JE") ? " selected=\" selected\" " : "").
                append(" > Jersey </option>");
        // This is the only one-letter code. The extra space just keeps the markup the same width
        // as the two-letter entries and has no effect on parsing. A stored value must be exactly
        // "G" for this entry to be marked.
        sb.append("<option value=\"G\"    ").append(isCountrySelected(selected, "G") ? " selected=\" selected\" " : "").
                append(" > Guernsey </option>");
        // This catch-all entry is always appended last, so it sits at the bottom of the rendered
        // list whatever is added above it. To keep it last, add new entries before this line.
        sb.append("<option value=\"ZZ\"   ").append(isCountrySelected(selected, "ZZ") ? " selected=\" selected\" " : "").
                append(" > Others Not Shown </option>");
        // The result is a run of option elements only, with no enclosing select and no empty
        // placeholder. When no code matches, a single-choice select shows and submits its first
        // option by default, which here is Albania, AL.
        return sb.toString();
    }
}
