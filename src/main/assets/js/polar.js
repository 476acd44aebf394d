// Page side of the "polar" bridge. A page asks the app through a native* method of window.polar
// with a callback id from polar.callback(fn); the app answers by calling the matching
// *Response function below with that id, which hands the result to the page's callback.
(function () {
    var polar = window.polar = window.polar || {};
    var callbacks = {};
    var nextId = 1;

    // Keeps fn under a new id and returns the id to pass to a native* method.
    polar.callback = function (fn) {
        var id = "polar-cb-" + nextId++;
        callbacks[id] = fn;
        return id;
    };

    function respond(id, result) {
        var fn = callbacks[id];
        if (fn) {
            delete callbacks[id];
            fn(result);
        }
    }

    polar.getQuizScoresResponse = respond;
    polar.getTaskStatusesResponse = respond;
    polar.listTextsResponse = respond;
    polar.getDataResponse = respond;
    polar.listDataResponse = respond;
    polar.retrieveSelfEvaluationJS = respond;
    polar.recordingIsAvailableResponse = respond;
    polar.prepareLongAudioResponse = respond;
})();
