package unnamed;

import javax.servlet.http.HttpServletRequest;

/**
 * Static helpers that append date and date-range form widgets as HTML to a builder. Empty
 * arguments fall back to defaults rather than being rejected.
 */
public class CountryOptions extends CountryFieldBase {
	public static void addDurationField(StringBuilder builder, SessionContext ctx,
			String name, String defaultValue, String timeFactor) {
		addDurationRow(builder, ctx,
				localizeCaption(ctx, "Duration of time"),
				name, defaultValue, timeFactor);
	}


	public static void addDurationRow(StringBuilder builder, SessionContext ctx, String label,
			String name, String defaultValue, String timeFactor) {
		addDateRangeFull(builder, ctx, label, "", name, "",
				defaultValue, timeFactor, false, false);
	}


	/**
	 * Reads the default "startDate"/"stopDate" parameters, so it pairs with widgets rendered with
	 * empty names.
	 */
	public static void addDateRangeFromRequest(HttpServletRequest request,
			StringBuilder builder, SessionContext ctx) {
		addDateRangeFromParams(request, builder, ctx, "", "");
	}


	/**
	 * Round-trips a submitted range. Names default exactly as in addDateRangeFull, so the
	 * parameters read here are the ones that widget posts. The time factor is read only from
	 * "<startName>_timefactor", the hidden input marked timefactordatepicker. Absent parameters
	 * stay empty, and the widget then shows today.
	 */
	public static void addDateRangeFromParams(HttpServletRequest request,
			StringBuilder builder, SessionContext ctx, String startName, String stopName) {
		String startDate = "";
		String stopDate = "";
		String timeFactor = "";

		if (startName.isEmpty()) {
			startName = "startDate";
		}
		if (stopName.isEmpty()) {
			stopName = "stopDate";
		}

		if (hasValue(requestParam(request, startName))) {
			startDate = decodeValue(requestParam(request, startName));
		}

		if (hasValue(requestParam(request, stopName))) {
			stopDate = decodeValue(requestParam(request, stopName));
		}

		if (hasValue(requestParam(request, startName + "_timefactor"))) {
			timeFactor = decodeValue(requestParam(request, startName + "_timefactor"));
		}

		// Time inputs are on for this path, unlike the plain overloads.
		addDateRangeFull(builder, ctx,
				localizeCaption(ctx, "Duration of time"),
				startName, startDate, stopName, stopDate, timeFactor,
				false, true);
	}


	/**
	 * Same as the empty range, but with the time inputs added. These are named "<name>_time" and
	 * are always rendered without a value.
	 */
	public static void addDateRangeWithTime(StringBuilder builder, SessionContext ctx) {
		addDateRangeFull(builder, ctx, "", "", "", "", "", "", false, true);
	}


	public static void addEmptyDateRange(StringBuilder builder, SessionContext ctx) {
		addDateRangeFull(builder, ctx, "", "", "", "", "", "", false, false);
	}


	public static void addDateRangeOptional(StringBuilder builder, SessionContext ctx,
			boolean required) {
		addDateRangeFull(builder, ctx, "", "", "", "", "", "", required, false);
	}


	public static void addDateRangeLabeled(StringBuilder builder, SessionContext ctx,
			String label) {
		addDateRangeFull(builder, ctx, label, "", "", "", "", "", false, false);
	}


	public static void addLabeledDateRange(StringBuilder builder, SessionContext ctx,
			String label, boolean required) {
		addDateRangeFull(builder, ctx, label, "", "", "", "", "", required, false);
	}


	public static void addDateRangeWithLabel(StringBuilder builder, SessionContext ctx,
			String label, String labelValue, boolean required) {
		addDateRangeFull(builder, ctx, "", label, "", labelValue,
				"", "", required, false);
	}


	public static void addDateRange(StringBuilder builder, SessionContext ctx, String label,
			String startName, String startValue, String stopName,
			String stopValue, String timeFactor) {
		addDateRangeFull(builder, ctx, label, startName, startValue,
				stopName, stopValue, timeFactor, false, false);
	}


	/**
	 * Rendering rules for values: an empty value means today's date in the session's time zone,
	 * and "-1" means no date. The empty check must run before the "-1" check. Otherwise "" would
	 * fall through unchanged and "-1" would never be blanked, so swapping them changes what
	 * callers get.
	 */
	public static void addDateRangeFull(StringBuilder builder, SessionContext ctx,
			String label, String startName, String startValue, String stopName,
			String stopValue, String timeFactor, boolean required, boolean showTime) {
		if (label.isEmpty()) {
			label = localizeCaption(ctx, "Duration of time");
		}

		String currentDate = currentDate(ctx.timeZone);
		if (startValue.isEmpty()) {
			startValue = currentDate;
		}
		if (stopValue.isEmpty()) {
			stopValue = currentDate;
		}
		// "-1" is turned into "" only after the today default, so a cleared date stays cleared.
		if (startValue.equals("-1")) {
			startValue = "";
		}
		if (stopValue.equals("-1")) {
			stopValue = "";
		}
		if (startName.isEmpty()) {
			startName = "startDate";
		}
		if (stopName.isEmpty()) {
			stopName = "stopDate";
		}

		// Encode exactly once, after the "-1" and empty checks and before anything is concatenated
		// into HTML. Encoding again would double-escape, for example "&" becomes "&amp;amp;".
		startValue = encodeForHtml(startValue);
		stopValue = encodeForHtml(stopValue);
		timeFactor = encodeForHtml(timeFactor);

		// Caption selection: both values empty shows "No Dates", both equal to today's date shows
		// "Today", and anything else shows "From: x To: y". The values compared here are already
		// encoded.
		String caption = localizeCaption(ctx, "No Dates");
		if (!startValue.isEmpty() || !stopValue.isEmpty()) {
			if (startValue.equals(currentDate) && stopValue.equals(currentDate)) {
				caption = localizeCaption(ctx, "Today");
			} else {
				caption = localizeCaption(ctx, "From") + ":<span class='text-info margin'>"
						+ startValue + "</span> "
						+ localizeCaption(ctx, "To") + ":<span class='text-info margin'>"
						+ stopValue + "</span>";
			}
		}

		String labelHtml = label.isEmpty() ? ""
				: "<label class=\"col-sm-4  control-label\">"
				+ (required ? "<span class='red'>* </span>" : "") + label + ":</label>";

		// The number passed to pU.updateDateRangePicker is the only thing that tells the menu
		// entries apart in the call. Reordering labels without their numbers would pair a label
		// with a different argument. -1 goes with "No Dates" and 0 to 10 with the presets. Start
		// inputs pass 1 and stop inputs pass 0 to updateDateRangePickerDate.
		appendHtml(builder, new StringBuilder()
				.append("<div class=\"form-group\">")
				.append(labelHtml)
				.append("<div class=\"col-sm-8 contol-holder \">")
				.append("<div class=\"input-group\">")
				.append("<button  class=\"btn btn-default dropdown-toggle utoggle\"  type=\"button\">")
				.append("<span>").append(caption).append("</span>")
				.append("<i class=\"fa fa-caret-down\"></i>")
				.append("</button>")
				.append("<ul role=\"menu\" class=\"dropdown-menu\" >")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,-1)\" >").append(localizeCaption(ctx, "No Dates")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,0)\" >").append(localizeCaption(ctx, "Today")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,1)\" >").append(localizeCaption(ctx, "Yesterday")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,2)\">").append(localizeCaption(ctx, "This Week")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,3)\">").append(localizeCaption(ctx, "Last Week")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,4)\">").append(localizeCaption(ctx, "This Month")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,5)\">").append(localizeCaption(ctx, "Last Month")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,6)\" >").append(localizeCaption(ctx, "This Quarter")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,7)\">").append(localizeCaption(ctx, "Last Quarter")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,8)\"> ").append(localizeCaption(ctx, "This Year")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,9)\"> ").append(localizeCaption(ctx, "Last Year")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateRangePicker(this,10)\"> ").append(localizeCaption(ctx, "Two Years Ago")).append("</a></li>")
				.append("<li style=\"display:none\">")
				.append("<input type=\"hidden\" timefactordatepicker=\"1\" name=\"")
				.append(startName).append("_timefactor\" value=\"")
				.append(timeFactor).append("\"  />")
				.append("<input type=\"hidden\"  name=\"")
				.append(stopName).append("_timefactor\" value=\"")
				.append(timeFactor).append("\"  />")
				.append("</li>")
				.append("<li style=\"width:300px; border-top: 1px solid #ccc;\">")
				.append("<div class='col-sm-6 no-margin no-padding' >").append(localizeCaption(ctx, "From")).append(":")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\"")
				.append(startName).append("\"  value=\"").append(startValue)
				.append("\" onblur=\"pU.updateDateRangePickerDate(this,1)\" onchange=\"pU.updateDateRangePickerDate(this,1)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append(showTime ? "<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
						+ startName + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />" : "")
				.append("</div>")
				.append("<div class='col-sm-6 no-margin no-padding'>").append(localizeCaption(ctx, "To")).append(":")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\"")
				.append(stopName).append("\" value=\"").append(stopValue)
				.append("\" onblur=\"pU.updateDateRangePickerDate(this,0)\" onchange=\"pU.updateDateRangePickerDate(this,0)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append(showTime ? "<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
						+ stopName + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />" : "")
				.append("</div>")
				.append("</li>")
				.append("</ul>")
				.append("       <div class='popuppicker-blocker'></div>")
				.append("</div>")
				.append("</div>")
				.append("</div>")
				.toString());
	}


	/**
	 * Fixed field names "startDate"/"stopDate", no dropdown, caption or time factor. Values follow
	 * the same empty-means-today and "-1"-means-blank rules and are encoded at append time.
	 */
	public static void addDateRangeSimple(StringBuilder builder, SessionContext ctx,
			String label, String startValue, String stopValue, boolean required) {
		if (label.isEmpty()) {
			label = localizeCaption(ctx, "Duration of time");
		}

		String currentDate = currentDate(ctx.timeZone);
		if (startValue.isEmpty()) {
			startValue = currentDate;
		}
		if (stopValue.isEmpty()) {
			stopValue = currentDate;
		}
		if (startValue.equals("-1")) {
			startValue = "";
		}
		if (stopValue.equals("-1")) {
			stopValue = "";
		}

		String labelHtml = label.isEmpty() ? ""
				: "<label class=\"col-sm-4  control-label\">"
				+ (required ? "<span class='red'>* </span>" : "") + label + ":</label>";

		appendHtml(builder, new StringBuilder()
				.append("<div class=\"form-group\">")
				.append(labelHtml)
				.append("<div class=\"col-sm-8 contol-holder \">")
				.append("<div class=\"input-group\">")
				.append("<div class='col-sm-6 no-margin no-padding' >").append(localizeCaption(ctx, "From")).append(":")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\"")
				.append("startDate").append("\"  value=\"").append(encodeForHtml(startValue))
				.append("\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append("</div>")
				.append("<div class='col-sm-6 no-margin no-padding'>").append(localizeCaption(ctx, "To")).append(":")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\"")
				.append("stopDate").append("\" value=\"").append(encodeForHtml(stopValue))
				.append("\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append("</div>")
				.append("</div>")
				.append("</div>")
				.append("</div>")
				.toString());
	}


	/**
	 * Uses the week widget, which does not default empty values to today, so both required inputs
	 * start blank.
	 */
	public static void addRequiredDateRange(StringBuilder builder, SessionContext ctx) {
		addDateWeekRange(builder, ctx, "", "", "", "", "", "", true, false);
	}


	/**
	 * Unlike addDateRangeFull, empty values stay empty here, so the caption is either "No Dates"
	 * or the From/To text and never "Today". Menu presets call pU.updateDateWeekPicker with -1 for
	 * no dates and 0 to 6 for weeks back.
	 */
	public static void addDateWeekRange(StringBuilder builder, SessionContext ctx,
			String label, String startName, String startValue, String stopName,
			String stopValue, String timeFactor, boolean required, boolean showTime) {
		if (label.isEmpty()) {
			label = localizeCaption(ctx, "Duration of time");
		}
		// "-1" and "" both end up blank in this widget.
		if (startValue.equals("-1")) {
			startValue = "";
		}
		if (stopValue.equals("-1")) {
			stopValue = "";
		}
		if (startName.isEmpty()) {
			startName = "startDate";
		}
		if (stopName.isEmpty()) {
			stopName = "stopDate";
		}

		startValue = encodeForHtml(startValue);
		stopValue = encodeForHtml(stopValue);
		timeFactor = encodeForHtml(timeFactor);

		String caption = localizeCaption(ctx, "No Dates");
		if (!startValue.isEmpty() || !stopValue.isEmpty()) {
			caption = localizeCaption(ctx, "From") + ":<span class='text-info margin'>"
					+ startValue + "</span> "
					+ localizeCaption(ctx, "To") + ":<span class='text-info margin'>"
					+ stopValue + "</span>";
		}

		String labelHtml = label.isEmpty() ? ""
				: "<label class=\"col-sm-4  control-label\">"
				+ (required ? "<span class='red'>* </span>" : "") + label + ":</label>";

		appendHtml(builder, new StringBuilder()
				.append("<div class=\"form-group\">")
				.append(labelHtml)
				.append("<div class=\"col-sm-8 contol-holder \">")
				.append("<div class=\"input-group\">")
				.append("<button  class=\"btn btn-default dropdown-toggle utoggle\"  type=\"button\">")
				.append("<span>").append(caption).append("</span>")
				.append("<i class=\"fa fa-caret-down\"></i>")
				.append("</button>")
				.append("<ul role=\"menu\" class=\"dropdown-menu\" >")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,-1)\" >").append(localizeCaption(ctx, "No Dates")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,0)\">").append(localizeCaption(ctx, "This Week")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,1)\">").append(localizeCaption(ctx, "Last Week")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,2)\">").append(localizeCaption(ctx, "Two Weeks Ago")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,3)\">").append(localizeCaption(ctx, "Three Weeks Ago")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,4)\">").append(localizeCaption(ctx, "Four Weeks Ago")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,5)\">").append(localizeCaption(ctx, "Five Weeks Ago")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDateWeekPicker(this,6)\">").append(localizeCaption(ctx, "Six Weeks Ago")).append("</a></li>")
				.append("<li style=\"display:none\">")
				.append("<input type=\"hidden\" timefactordatepicker=\"1\" name=\"")
				.append(startName).append("_timefactor\" value=\"")
				.append(timeFactor).append("\"  />")
				.append("<input type=\"hidden\"  name=\"")
				.append(stopName).append("_timefactor\" value=\"")
				.append(timeFactor).append("\"  />")
				.append("</li>")
				.append("<li style=\"width:300px; border-top: 1px solid #ccc;\">")
				.append("<div class='col-sm-6 no-margin no-padding' >").append(localizeCaption(ctx, "From")).append(":")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" startDate=\"1\" name=\"")
				.append(startName).append("\"  value=\"").append(startValue)
				.append("\" onblur=\"pU.updateDateRangePickerDate(this,1)\" onchange=\"pU.updateDateRangePickerDate(this,1)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append(showTime ? "<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
						+ startName + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />" : "")
				.append("</div>")
				.append("<div class='col-sm-6 no-margin no-padding'>").append(localizeCaption(ctx, "To")).append(":")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\" stopDate=\"1\" name=\"")
				.append(stopName).append("\" value=\"").append(stopValue)
				.append("\" onblur=\"pU.updateDateRangePickerDate(this,0)\" onchange=\"pU.updateDateRangePickerDate(this,0)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append(showTime ? "<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\""
						+ stopName + "_time\"    placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"   />" : "")
				.append("</div>")
				.append("</li>")
				.append("</ul>")
				.append("       <div class='popuppicker-blocker'></div>")
				.append("</div>")
				.append("</div>")
				.append("</div>")
				.toString());
	}


	public static void addDatePicker(StringBuilder builder, SessionContext ctx,
			String dateName, String dateValue) {
		addDatePickerFull(builder, ctx, dateName, "", "", dateValue, true);
	}


	public static void addOptionalDatePicker(StringBuilder builder, SessionContext ctx,
			String dateName, String dateValue) {
		addDatePickerFull(builder, ctx, dateName, "", "", dateValue, false);
	}


	/**
	 * Arguments go in addDatePickerFull's order: name, value, time factor, label.
	 */
	public static void addDatePickerWithTimefactor(StringBuilder builder,
			SessionContext ctx, String dateName, String dateValue, String timeFactor, String label) {
		addDatePickerFull(builder, ctx, dateName, dateValue, timeFactor, label, false);
	}


	public static void addDatePickerNoTime(StringBuilder builder, SessionContext ctx,
			String label, String dateName, String dateValue) {
		addDatePickerFull(builder, ctx, label, dateName, "", dateValue, false);
	}


	/**
	 * Single-date widget. An empty value means today and "-1" means blank with a "Select Date"
	 * caption. An empty name becomes "Date" and an empty label becomes "Date". The hidden time
	 * factor input is named "<dateName>_timefactor".
	 */
	public static void addDatePickerFull(StringBuilder builder, SessionContext ctx,
			String dateName, String dateValue, String timeFactor, String label,
			boolean required) {
		String caption = localizeCaption(ctx, "No Date");
		if (label.isEmpty()) {
			label = localizeCaption(ctx, "Date");
		}

		String currentDate = currentDate(ctx.timeZone);
		if (dateValue.isEmpty()) {
			dateValue = currentDate;
		}
		// This runs after the today default, so only an explicit "-1" yields a blank input.
		if (dateValue.equals("-1")) {
			caption = localizeCaption(ctx, "Select Date");
			dateValue = "";
		}
		if (dateName.isEmpty()) {
			dateName = "Date";
		}
		dateValue = encodeForHtml(dateValue);
		timeFactor = encodeForHtml(timeFactor);
		// A non-empty value shows "Today" when it matches the current date, otherwise the encoded
		// date itself. For example, "2020-01-02" on another day shows as "2020-01-02".
		if (!dateValue.isEmpty()) {
			if (dateValue.equals(currentDate)) {
				caption = localizeCaption(ctx, "Today");
			} else {
				caption = dateValue;
			}
		}

		String labelHtml = label.isEmpty() ? ""
				: "<label class=\"col-sm-4  control-label\">"
				+ (required ? "<span class='red'>* </span>" : "") + label + ":</label>";

		appendHtml(builder, new StringBuilder()
				.append("<div class=\"form-group\">")
				.append(labelHtml)
				.append("<div class=\"col-sm-8 contol-holder \">")
				.append("<div class=\"input-group\">")
				.append("<button  class=\"btn btn-default dropdown-toggle utoggle\"  type=\"button\">")
				.append("<span>").append(caption).append("</span>")
				.append("<i class=\"fa fa-caret-down\"></i>")
				.append("</button>")
				.append("<ul role=\"menu\" class=\"dropdown-menu\">")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,-1)\" >").append(localizeCaption(ctx, "No Date")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,0)\" >").append(localizeCaption(ctx, "Today")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,1)\" >").append(localizeCaption(ctx, "Yesterday")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,2)\">").append(localizeCaption(ctx, "2 Days Ago")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,3)\">").append(localizeCaption(ctx, "7 Days Ago")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,4)\">").append(localizeCaption(ctx, "Begining of week")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,5)\">").append(localizeCaption(ctx, "Week end")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,6)\">").append(localizeCaption(ctx, "Begining of month")).append("</a></li>")
				.append("<li><a  onclick=\"pU.updateDatePicker(this,7)\">").append(localizeCaption(ctx, "Month end")).append("</a></li>")
				.append("<li style=\"display:none\"><input type=\"hidden\" timefactordatepicker=\"1\" name=\"")
				.append(dateName).append("_timefactor\" value=\"").append(timeFactor).append("\"  /></li>")
				.append("<li style=\"width:150px; border-top: 1px solid #ccc;\">")
				.append("<input type=\"date\" datepicker=\"1\" class=\"form-control custom-date-control\"  name=\"")
				.append(dateName).append("\"  value=\"").append(dateValue)
				.append("\"  onblur=\"pU.updateDatePickerDate(this)\" onchange=\"pU.updateDatePickerDate(this)\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" ")
				.append(required ? "required=\"required\"" : "").append(" />")
				.append("</li>")
				.append("</ul>")
				.append("       <div class='popuppicker-blocker'></div>")
				.append("</div>")
				.append("</div>")
				.append("</div>")
				.toString());
	}


	/**
	 * Bare date input with no wrapper. The value is encoded here, and the hidden time factor input
	 * is emitted only when a name is given, as "<name>_timefactor".
	 */
	public static void addDateInput(StringBuilder builder, SessionContext ctx, String name,
			String value, String timeFactor, boolean required) {
		appendHtml(builder,
				"<input type=\"date\" datepicker=\"1\"  name=\""
						+ name + "\"  value=\"" + encodeForHtml(value)
						+ "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
						+ (required ? "required=\"required\"" : "") + " />"
						+ (name.isEmpty() ? "" :
								"<input type=\"hidden\" timefactordatepicker=\"1\" name=\""
										+ name + "_timefactor\" value=\"" + encodeForHtml(timeFactor) + "\"  />"));
	}


	/**
	 * Same as addDateInput, with the form-control class added.
	 */
	public static void addDateInputStyled(StringBuilder builder, SessionContext ctx,
			String name, String value, String timeFactor, boolean required) {
		appendHtml(builder,
				"<input type=\"date\" datepicker=\"1\" class=\"form-control\" name=\""
						+ name + "\"  value=\"" + encodeForHtml(value)
						+ "\"  placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" "
						+ (required ? "required=\"required\"" : "") + " />"
						+ (name.isEmpty() ? "" :
								"<input type=\"hidden\" timefactordatepicker=\"1\" name=\""
										+ name + "_timefactor\" value=\"" + encodeForHtml(timeFactor) + "\"  />"));
	}


	/**
	 * Escapes the five characters that matter in HTML text and in single- or double-quoted
	 * attributes. For example, a"b<c becomes a&quot;b&lt;c. Null passes through as null. The
	 * builder starts at the input length and grows when replacements are longer.
	 */
	private static String encodeForHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}


	public static void addEmptyDateInput(StringBuilder builder, SessionContext ctx) {
		appendDateTimeField(builder, ctx, "", "", "", false);
	}


	public static void addRequiredDateInput(StringBuilder builder, SessionContext ctx,
			String value) {
		appendDateTimeField(builder, ctx, "", "", value, true);
	}

}
