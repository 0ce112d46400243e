// What page scripts find in every activity's JS engine: Emp, on the global "window".
var Emp = {};

Emp.ViewSize = { FillParent: 'FillParent', WrapContent: 'WrapContent' };

// Ids of the slide pages that went to another page.
Emp.SlidePageId = [];

// A subclass of superclass with the members given; its "superclass" is the parent's prototype.
Emp.extend = function (superclass, members) {
    var subclass = function () {
        this.init.apply(this, arguments);
    };
    var Prototype = function () {};
    Prototype.prototype = superclass.prototype;
    subclass.prototype = new Prototype();
    subclass.prototype.constructor = subclass;
    subclass.superclass = superclass.prototype;
    for (var name in members) {
        subclass.prototype[name] = members[name];
    }
    return subclass;
};

// A widget of the page: its description is "content".
Emp.Component = function (params) {
    this.init(params);
};
Emp.Component.prototype.init = function (params) {
    this.content = {};
    for (var key in params) {
        this.content[key] = params[key];
    }
};

Emp.Page = Emp.extend(Emp.Component, {
    init: function (params) {
        Emp.Page.superclass.init.call(this, params);
        this.isRender = false;
    },
    // Marks the page rendered; a page loaded into another is shown by that one.
    setRender: function () {
        this.isRender = true;
    }
});

Emp.page = new Emp.Page({ tag: 'page' });
