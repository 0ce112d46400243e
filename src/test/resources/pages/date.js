// The date page's script: the input above the wheels shows the day the date widget reports.
function date1onDateChange(time, format) {
    var day = new Date(time);
    in1.setValue(day.getFullYear() + '-' + (day.getMonth() + 1) + '-' + day.getDate());
}
